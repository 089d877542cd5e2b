package com.velnelin.proguard;

import android.content.Context;

/**
 * Reports of ad exposures and clicks, to the SDK log.
 */
public class ClickReport {
    public static void reportExposure(Context context, String source, int tid) {
        AppLog.logMessage("report exposure : ", source + " tid " + tid);
    }

    public static void reportClick(Context context, int tid) {
        AppLog.logValue("report click : tid ", tid);
    }
}

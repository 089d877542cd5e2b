package com.velnelin.proguard;

import android.content.Context;

/**
 * Reports of ad polls and loads, to the SDK log.
 */
public class AdReport {
    public static void reportGet(Context context, String event, String result, int tid) {
        AppLog.logMessage("report get : ", event + " " + result + " tid " + tid);
    }

    public static void reportLoad(Context context, int tid, int code, long loadMillis, String event) {
        AppLog.logMessage("report load : ", event + " tid " + tid + " code " + code + " " + loadMillis + "ms");
    }
}

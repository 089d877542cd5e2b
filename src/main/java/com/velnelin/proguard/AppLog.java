package com.velnelin.proguard;

import android.util.Log;

/**
 * The SDK's log, under the tag "MoneySdk".
 */
public class AppLog {
    private static final String TAG = "MoneySdk";

    public static void logMessage(String label, String msg) {
        Log.d(TAG, label + msg);
    }

    public static void logValue(String label, int value) {
        Log.d(TAG, label + value);
    }
}

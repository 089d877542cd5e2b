package com.logevent.ga;

import android.util.Log;

/**
 * Stand-in for the GameAnalytics wrapper (outside code): nothing is sent; each event is logged
 * under the tag "GameAnalytics".
 */
public class GameAnalyticsWrapper {
    private static final String TAG = "GameAnalytics";

    public static void levelStart(int level) {
        Log.i(TAG, "levelStart " + level);
    }

    public static void levelComplete(int level, float time) {
        Log.i(TAG, "levelComplete " + level + " " + time);
    }

    public static void customerEvent(String event) {
        Log.i(TAG, "customerEvent " + event);
    }

    public static void customerEvent(String event, int value) {
        Log.i(TAG, "customerEvent " + event + " " + value);
    }
}

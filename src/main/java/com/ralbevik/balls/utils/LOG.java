package com.ralbevik.balls.utils;

import android.util.Log;

public class LOG {
    public static void D(String tag, String msg) {
        Log.d(tag, msg);
    }
}

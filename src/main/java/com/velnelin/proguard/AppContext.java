package com.velnelin.proguard;

import android.content.Context;

/**
 * The application context the SDK works with; the host app sets it at start.
 */
public class AppContext {
    public static Context context;
}

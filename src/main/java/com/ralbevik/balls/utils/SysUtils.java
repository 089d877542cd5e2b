package com.ralbevik.balls.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class SysUtils {
    /**
     * The versionName of the manifest, or "" when the package info can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}

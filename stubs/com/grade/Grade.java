package com.grade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Stand-in for the Grade rating prompt (outside code). From the first show time on, it shows a
 * rate dialog unless the user already agreed; agreeing is remembered and opens the store page.
 */
public class Grade {
    private static long firstShowTime;

    public static void setFirstShowTime(long time) {
        firstShowTime = time;
    }

    public static void showRatingDialogUntilPermit(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("grade", Activity.MODE_PRIVATE);
        if (prefs.getBoolean("agreed", false) || System.currentTimeMillis() < firstShowTime) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("喜欢这个游戏吗？")
                .setMessage("给我们一个五星好评吧")
                .setPositiveButton("去好评", (dialog, which) -> {
                    prefs.edit().putBoolean("agreed", true).apply();
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }
}

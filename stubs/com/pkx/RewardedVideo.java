package com.pkx;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the pkx video ad SDK's rewarded video (outside code): no ad network is asked and
 * nothing is rendered but a dark screen. load answers onPlayable on the main thread. show plays
 * the video once: onStart, and after PLAY_MS onCompleted, onEnd and onClose. Closing the screen
 * before the end (back key) gives onClose alone.
 */
public class RewardedVideo {
    public static final long PLAY_MS = 3000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final VideoListener listener;
    private boolean playable;

    public RewardedVideo(VideoListener listener) {
        this.listener = listener;
    }

    public void load() {
        handler.post(() -> {
            playable = true;
            listener.onPlayable();
        });
    }

    public boolean isPlayable() {
        return playable;
    }

    public void show(Activity activity) {
        playable = false;
        Dialog screen = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView view = new TextView(activity);
        view.setText("视频广告");
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        screen.setContentView(view);
        Runnable end = () -> {
            listener.onCompleted();
            listener.onEnd();
            screen.dismiss();
        };
        screen.setOnDismissListener(d -> {
            handler.removeCallbacks(end);
            listener.onClose();
        });
        screen.show();
        listener.onStart();
        handler.postDelayed(end, PLAY_MS);
    }
}

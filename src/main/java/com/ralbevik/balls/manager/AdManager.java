package com.ralbevik.balls.manager;

import android.app.Activity;

import com.pkx.RewardedVideo;
import com.pkx.VideoListener;

/**
 * Holds the app's one rewarded video. A shown video is used up until the next initPkxVideo.
 */
public class AdManager {
    private static AdManager instance;
    private RewardedVideo video;

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public void initPkxVideo(Activity activity, VideoListener listener) {
        video = new RewardedVideo(listener);
        video.load();
    }

    /**
     * Returns false when no loaded video is waiting.
     */
    public boolean showPkxVideo(Activity activity) {
        if (!isCarpPlayable()) {
            return false;
        }
        RewardedVideo shown = video;
        video = null;
        shown.show(activity);
        return true;
    }

    public boolean isCarpPlayable() {
        return video != null && video.isPlayable();
    }
}

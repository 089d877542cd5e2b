package com.ralbevik.balls.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one asset at a time; a new play stops the one before.
 */
public class BackgroundMusic {
    private static BackgroundMusic instance;
    private Context context;
    public MediaPlayer mediaPlayer;

    public static synchronized BackgroundMusic getInstance(Context context) {
        if (instance == null) {
            instance = new BackgroundMusic();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void playBackgroundMusic(String asset, boolean loop) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        try (AssetFileDescriptor fd = context.getAssets().openFd(asset)) {
            mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            mediaPlayer.setLooping(loop);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            LOG.D("BackgroundMusic", "can't play " + asset + ": " + e.getMessage());
        }
    }
}

package com.qq.e.ads.banner2;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.qq.e.comm.util.AdError;

/**
 * Stand-in for the Tencent GDT ad SDK's banner (outside code): no ad network is asked. loadAD
 * answers onADReceive on the main thread, or onNoAD(noAd) while a test has set noAd; the banner
 * is a plain labelled bar that reports its exposure when attached to a window and a click when
 * clicked.
 */
public class UnifiedBannerView extends TextView {
    public static AdError noAd;
    private final UnifiedBannerADListener listener;

    public UnifiedBannerView(Activity activity, String posId, UnifiedBannerADListener listener) {
        super(activity);
        this.listener = listener;
        setText("广告 " + posId);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(30, 90, 160));
        setMinHeight(120);
        setOnClickListener(v -> listener.onADClicked());
    }

    /**
     * The interval is ignored in this stub; in the GDT SDK it sets how often the banner rotates to
     * a new ad.
     */
    public void setRefresh(int seconds) {
    }

    public void loadAD() {
        AdError error = noAd;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) {
                listener.onNoAD(error);
            } else {
                listener.onADReceive();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        listener.onADExposure();
    }
}

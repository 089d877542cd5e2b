/*
 * Requests a single banner through UnifiedBannerView and keeps the received view in an AdEntry
 * until pollAd takes it. loadAd marks the inherited loading and requested flags and posts message
 * 1029 to a main-looper handler. The handler looks up the banner id for tid in AdConfig and either
 * reports failure to the inherited listener or calls loadBannerAd. The SDK listener there clears
 * loading, stores the banner or marks failure through adCallback, logs the outcome with AdReport
 * and tells the listener. A pending message 3 reports a timeout to the listener, and a received
 * banner removes that message first.
 */
package com.velnelin.proguard;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class GdtBannerAd extends BaseAd {
    /**
     * Within this class the only add is in adCallback.onLoaded, which clears the list first, so it
     * holds at most one entry.
     */
    public List<AdEntry> validAds = new ArrayList<>();
    public UnifiedBannerView bannerView;
    public long lastRequestTime;
    public int adEnabled = 1;
    /**
     * Runs on the main looper, so a load started by loadAd builds its banner view on the main
     * thread whatever thread called loadAd.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String adId;
            switch (msg.what) {
                // The timeout is reported only if no banner arrived first, since onADReceive
                // removes any pending message 3.
                case 3:
                    if (GdtBannerAd.this.listener != null) {
                        GdtBannerAd.this.listener.onTimeout("gdtb", GdtBannerAd.this.startLoadTime);
                        return;
                    }
                    return;
                case 1029:
                    // A missing or empty id for tid fails at once without touching the SDK, and
                    // loading is reset so a later loadAd can try again.
                    adId = AdConfig.getInstance(GdtBannerAd.this.context).bannerIds.get(GdtBannerAd.this.tid);
                    if (TextUtils.isEmpty(adId)) {
                        GdtBannerAd.this.loading = false;
                        GdtBannerAd.this.loadFailed = true;
                        if (GdtBannerAd.this.listener != null) {
                            GdtBannerAd.this.listener.onLoadFailed("gdtb", GdtBannerAd.this.startLoadTime);
                            return;
                        }
                        return;
                    }
                    GdtBannerAd.this.loadBannerAd(adId);
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * onError only marks loadFailed. onLoaded swaps any held entry for the new one and clears
     * loadFailed, and a null entry changes nothing.
     */
    public AdLoadCallback<AdEntry> adCallback = new AdLoadCallback<AdEntry>() {
        @Override
        public void onError(int code, String msg) {
            GdtBannerAd.this.loadFailed = true;
        }

        @Override
        public void onLoaded(int code, AdEntry ad) {
            if (ad != null) {
                GdtBannerAd.this.clearAds();
                GdtBannerAd.this.validAds.add(ad);
                GdtBannerAd.this.loadFailed = false;
            }
        }

        @Override
        public void onStart() {
        }
    };

    public GdtBannerAd(Context context, int tid, long startLoadTime) {
        super(context, tid, startLoadTime);
    }

    @Override
    public void clearAds() {
        this.validAds.clear();
    }

    @Override
    public int getValidCount() {
        return this.validAds.size();
    }

    @Override
    public void destroyAll() {
        // Releases every non-null held entry before emptying the list.
        for (AdEntry entry : this.validAds) {
            if (entry != null) {
                entry.destroy();
            }
        }
        clearAds();
    }

    @Override
    public Object pollAd() {
        AdEntry ad = null;
        boolean loadValid = false;
        // drop entries until one with a loaded view is found
        while (!loadValid) {
            // Takes entries from the front, and an empty list makes ad null and ends the loop.
            // Example: [entry with null view, entry with view] drops the first and returns the
            // second.
            ad = this.validAds.isEmpty() ? null : this.validAds.remove(0);
            if (ad == null) {
                break;
            }
            loadValid = ad.view != null;
        }
        // The report says FAIL both when nothing was held and when every held entry lacked a view.
        AdReport.reportGet(this.context, "gdtbgr", ad == null ? "FAIL" : "OK", this.tid);
        return ad;
    }

    /**
     * An adEnabled value of 0 turns loading off. The loading flag blocks overlapping requests
     * until a banner arrives or the load fails.
     */
    @Override
    public void loadAd() {
        if (this.adEnabled != 0 && !this.loading) {
            this.loading = true;
            this.requested = true;
            // Posting instead of calling loadBannerAd directly moves the id lookup and view
            // creation onto the main looper.
            Message msg = this.handler.obtainMessage();
            msg.what = 1029;
            this.handler.sendMessage(msg);
        }
    }

    public final void loadBannerAd(String adId) {
        // Each call builds a fresh view on UnityPlayer.currentActivity and overwrites bannerView.
        // onADReceive wraps whatever bannerView holds at that moment.
        this.bannerView = new UnifiedBannerView(UnityPlayer.currentActivity, adId, new UnifiedBannerADListener() {
            @Override
            public void onNoAD(AdError adError) {
                GdtBannerAd.this.loading = false;
                // Latency is measured from lastRequestTime, which is set just after loadAD below.
                // onError then sets loadFailed before the listener hears of the failure.
                AdReport.reportLoad(GdtBannerAd.this.context, GdtBannerAd.this.tid, adError.getErrorCode(), SystemClock.elapsedRealtime() - GdtBannerAd.this.lastRequestTime, "gdtbe");
                GdtBannerAd.this.adCallback.onError(adError.getErrorCode(), adError.getErrorMsg());
                if (GdtBannerAd.this.listener != null) {
                    GdtBannerAd.this.listener.onLoadFailed("gdtb", GdtBannerAd.this.startLoadTime);
                }
            }

            @Override
            public void onADReceive() {
                GdtBannerAd.this.loading = false;
                // The fixed code 200 goes to both adCallback and the load report on this path, and
                // loading is cleared before the entry is stored.
                GdtBannerAd.this.adCallback.onLoaded(200, new AdEntry(GdtBannerAd.this.context, GdtBannerAd.this.tid, GdtBannerAd.this.bannerView));
                AdReport.reportLoad(GdtBannerAd.this.context, GdtBannerAd.this.tid, 200, SystemClock.elapsedRealtime() - GdtBannerAd.this.lastRequestTime, "gdtbe");
                // Cancels the pending timeout so a late message 3 cannot report a timeout for a
                // banner that did arrive.
                GdtBannerAd.this.handler.removeMessages(3);
                if (GdtBannerAd.this.listener != null) {
                    GdtBannerAd.this.listener.onLoaded("gdtb", GdtBannerAd.this.startLoadTime);
                }
            }

            @Override
            public void onADExposure() {
                ClickReport.reportExposure(GdtBannerAd.this.context, "gdtb", GdtBannerAd.this.tid);
            }

            @Override
            public void onADClosed() {
            }

            @Override
            public void onADClicked() {
                ClickReport.reportClick(GdtBannerAd.this.context, GdtBannerAd.this.tid);
            }

            @Override
            public void onADLeftApplication() {
            }

            @Override
            public void onADOpenOverlay() {
            }

            @Override
            public void onADCloseOverlay() {
            }
        });
        this.bannerView.setRefresh(10);
        this.bannerView.loadAD();
        // Taken after loadAD returns and read by both load reports to compute elapsed time.
        this.lastRequestTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void setEnabled(int enabled) {
        this.adEnabled = enabled;
    }
}

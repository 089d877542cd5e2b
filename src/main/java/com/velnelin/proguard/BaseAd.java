package com.velnelin.proguard;

import android.content.Context;

/**
 * One ad source for one tid (the SDK's placement number). Subclasses load ads of their network
 * and hold the loaded entries until they are polled.
 */
public abstract class BaseAd {
    public final Context context;
    public final int tid;
    public final long startLoadTime;
    public AdStateListener listener;
    public boolean loading;
    public boolean loadFailed;
    public boolean requested;

    public BaseAd(Context context, int tid, long startLoadTime) {
        this.context = context;
        this.tid = tid;
        this.startLoadTime = startLoadTime;
    }

    public abstract void clearAds();

    public abstract int getValidCount();

    public abstract void destroyAll();

    /**
     * Takes the next loaded entry, or null when none is held.
     */
    public abstract Object pollAd();

    public abstract void loadAd();

    /**
     * 0 turns loading off, any other value on.
     */
    public abstract void setEnabled(int enabled);
}

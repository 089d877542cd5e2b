package com.velnelin.proguard;

/**
 * Hears how an ad source's load ended; source names the ad network, startLoadTime is the source's.
 */
public interface AdStateListener {
    void onLoaded(String source, long startLoadTime);

    void onLoadFailed(String source, long startLoadTime);

    void onTimeout(String source, long startLoadTime);
}

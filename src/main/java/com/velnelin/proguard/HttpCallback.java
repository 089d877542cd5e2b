package com.velnelin.proguard;

/**
 * Called on the main thread. errorCode is the HTTP status, or -1 when no answer came.
 */
public interface HttpCallback {
    void onFail(int errorCode);

    void onSuccess(String data);
}

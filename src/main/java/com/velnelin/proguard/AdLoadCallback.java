package com.velnelin.proguard;

public interface AdLoadCallback<T> {
    void onError(int code, String msg);

    void onLoaded(int code, T ad);

    void onStart();
}

package com.jili;

public interface IWxtxCallBack {
    void onSuccess();

    void onFail();
}

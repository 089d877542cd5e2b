package com.jili;

public interface ISignCallBack {
    void onSuccess();

    void onFail();
}

package com.jili;

public interface IWxLoginCallBack {
    void onError(String msg);

    void onSuccess(String code);
}

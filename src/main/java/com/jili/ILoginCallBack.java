package com.jili;

public interface ILoginCallBack {
    void onSuccess(String imgUrl, String nickName, int number, int amount);

    void onFail();
}

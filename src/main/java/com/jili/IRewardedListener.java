package com.jili;

public interface IRewardedListener {
    void onRewarded();
}

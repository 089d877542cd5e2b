package com.jili;

public interface ICoinsChangeListener {
    void onCoinsChange(int number, int amount, int totalNumber, int totalAmount);
}

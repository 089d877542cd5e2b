package com.jili;

public interface IMoneyChangedListener {
    /**
     * amount is what was just paid, total the wallet after it.
     */
    void onMoneyChanged(double amount, double total, boolean doubled);

    void onNoMoneyClose();
}

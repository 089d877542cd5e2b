package com.jili;

public interface ILevelUpCloseListener {
    void onLevelUpClose();
}

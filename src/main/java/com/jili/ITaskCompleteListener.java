package com.jili;

public interface ITaskCompleteListener {
    void onTaskCompleted();

    void onLevelUpClosed();
}

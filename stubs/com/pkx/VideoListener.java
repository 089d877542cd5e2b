package com.pkx;

/**
 * Stand-in for the pkx video ad SDK's listener (outside code).
 */
public interface VideoListener {
    void onStart();

    void onClick();

    void onCompleted();

    void onClose();

    void onError(CarpError carpError);

    void onEnd();

    void onPlayable();
}

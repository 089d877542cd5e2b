package com.pkx;

/**
 * Stand-in for the pkx video ad SDK's error (outside code).
 */
public class CarpError {
    private final String errorMessage;

    public CarpError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}

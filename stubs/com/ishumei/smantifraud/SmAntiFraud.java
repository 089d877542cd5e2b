package com.ishumei.smantifraud;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Stand-in for the Shumei anti-fraud SDK (outside code): no device fingerprint is taken. The
 * device id is empty until registerServerIdCallback assigns one, which it answers with onSuccess
 * on the main thread.
 */
public class SmAntiFraud {
    private static volatile String deviceId = "";

    public interface IServerSmidCallback {
        void onSuccess(String deviceId);

        void onError(int code);
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static void registerServerIdCallback(IServerSmidCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (deviceId.isEmpty()) {
                deviceId = "sm" + UUID.randomUUID().toString().replace("-", "");
            }
            callback.onSuccess(deviceId);
        });
    }
}

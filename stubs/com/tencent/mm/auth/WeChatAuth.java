package com.tencent.mm.auth;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Stand-in for WeChat sign-in (outside code): WeChat is not asked. One WeChat account is signed in
 * on this phone; each request is answered on the main thread with a new authorization code, which
 * the money server (the stand-in in standin/) exchanges once for that account's open id.
 */
public class WeChatAuth {
    private static final String OPEN_ID = "wx" + UUID.randomUUID().toString().substring(0, 8);
    private static final Map<String, String> CODES = new ConcurrentHashMap<>();

    public static void requestCode(Consumer<String> onCode) {
        String code = UUID.randomUUID().toString();
        CODES.put(code, OPEN_ID);
        new Handler(Looper.getMainLooper()).post(() -> onCode.accept(code));
    }

    /** The open id behind a code, or null for an unknown or used code. */
    public static String openIdFor(String code) {
        return code == null ? null : CODES.remove(code);
    }
}

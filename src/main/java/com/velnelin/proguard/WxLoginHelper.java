/*
 * One shared instance requests a WeChat authorization code and passes it to the callback's
 * onSuccess; onError is never called from here.
 */
package com.velnelin.proguard;

import com.jili.IWxLoginCallBack;
import com.tencent.mm.auth.WeChatAuth;

/**
 * Asks WeChat for an authorization code, which the money server trades for a token.
 */
public class WxLoginHelper {
    public static final WxLoginHelper instance = new WxLoginHelper();

    public void login(IWxLoginCallBack callBack) {
        WeChatAuth.requestCode(callBack::onSuccess);
    }
}

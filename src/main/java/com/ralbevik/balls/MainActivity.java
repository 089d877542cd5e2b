package com.ralbevik.balls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.jili.ILoginCallBack;
import com.ralbevik.balls.api.UnityRequest;
import com.ralbevik.balls.manager.SharedPreferencesUtil;
import com.unity3d.player.UnityPlayerActivity;
import com.velnelin.proguard.AppContext;
import com.velnelin.proguard.UserStore;

import org.json.JSONException;
import org.json.JSONObject;

import app.antifraud.library.RiskType;
import sdk.antifraud.device.report.RiskReporter;

/**
 * The game's activity: joins UnityRequest and the money SDK to it, answers the "openGame" and
 * "wxLogin" broadcasts with the WeChat user, and starts the device risk report.
 */
public class MainActivity extends UnityPlayerActivity {
    private static final String KEY_LOGIN = "wxlogin";

    private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String login = (String) SharedPreferencesUtil.getParam(MainActivity.this, KEY_LOGIN, "");
            if (!TextUtils.isEmpty(login)) {
                UnityRequest.wxCallBack(login);
                return;
            }
            UnityRequest.wxLogin(new ILoginCallBack() {
                @Override
                public void onSuccess(String imgUrl, String nickName, int number, int amount) {
                    try {
                        String user = new JSONObject().put("imgUrl", imgUrl).put("nickName", nickName)
                                .put("number", number).put("amount", amount).toString();
                        SharedPreferencesUtil.setParam(MainActivity.this, KEY_LOGIN, user);
                        UnityRequest.wxCallBack(user);
                    } catch (JSONException e) {
                        UnityRequest.wxCallBack("false");
                    }
                }

                @Override
                public void onFail() {
                    UnityRequest.wxCallBack("false");
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityRequest.init(this);
        AppContext.context = getApplicationContext();
        IntentFilter filter = new IntentFilter("openGame");
        filter.addAction("wxLogin");
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(loginReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(loginReceiver, filter);
        }
        RiskReporter.sendDeviceId(this, (riskType, raw) ->
                UserStore.getInstance(AppContext.context).setEnabled(riskType != RiskType.REJECT), null);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(loginReceiver);
        super.onDestroy();
    }
}

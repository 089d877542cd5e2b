/*
 * Gathers a device profile (screen size, model, OS level, a hashed phone identifier, locale,
 * operator code, network type, app version, MAC address and SdkConfig values) into a query string
 * and sends it by HTTP GET to SdkConfig.reportUrl, turning the JSON reply into a RiskType for the
 * caller's AntiFraudCallback. sendDeviceId is the entry point: it returns early once a reply has
 * arrived, uploads at once if SmAntiFraud already has a device id, and otherwise registers for
 * that id and also schedules a fallback upload. upload hands the request to httpGet, which runs it
 * on a new thread; a failed request or a non-200 reply schedules another upload with a freshly
 * read id. State shared across calls lives in the static flags deviceIdSent and sdkReady and in
 * SdkConfig's static fields.
 */
package sdk.antifraud.device.report;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.core.app.ActivityCompat;

import app.antifraud.library.AntiFraudCallback;
import app.antifraud.library.RiskType;

import com.ishumei.smantifraud.SmAntiFraud;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RiskReporter {

    /**
     * Set to true by the response handler as soon as any HTTP reply is read, even one whose ret is
     * not 200, after which sendDeviceId returns without doing anything.
     */
    public static boolean deviceIdSent;
    /**
     * Set only in the server id callback's onSuccess; the delayed fallback task in sendDeviceId
     * checks it so that it does not upload a second time after onSuccess has already done so.
     */
    public static boolean sdkReady;


    /**
     * The callback is invoked from httpGet's worker thread, not the caller's thread, so receivers
     * must not assume the main thread.
     */
    public static void upload(final Context context, String deviceIdSM,
                              final AntiFraudCallback callback) {
        // These entries are merged into the query map last, so "deviceid_sm" overrides any earlier
        // key of the same name.
        final HashMap<String, Object> extendInfo = new HashMap<>();
        extendInfo.put("deviceid_sm", deviceIdSM);

        StringBuilder sb = new StringBuilder(SdkConfig.reportUrl);
        sb.append("?");
        HashMap<String, Object> map = new HashMap<>();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        map.put("w", metrics.widthPixels);
        map.put("h", metrics.heightPixels);
        map.put("model", Build.MODEL);
        map.put("manu", Build.MANUFACTURER);
        map.put("sysv", Build.VERSION.SDK_INT);

        // Stays empty when READ_PHONE_STATE is not granted or the lookup throws, in which case no
        // "immd5" key is sent.
        String deviceId = "";
        try {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                // Below API 23 the single getDeviceId value is used; from API 26 (O) IMEI slots 0
                // and 1 are read, falling back to the MEID when both are empty; API 23 to 25
                // delegates to DeviceUtils.getPhoneInfo. In every branch only the "imei1" entry
                // becomes deviceId.
                if (Build.VERSION.SDK_INT < 23) {
                    TelephonyManager telephonyManager =
                            (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null) {
                        if (ActivityCompat.checkSelfPermission(context,
                                Manifest.permission.READ_PHONE_STATE) ==
                                PackageManager.PERMISSION_GRANTED) {
                            deviceId = telephonyManager.getDeviceId();
                        }
                    }
                } else {
                    Map<String, String> phoneInfo;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        phoneInfo = new HashMap<>();
                        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        if (tm != null) {
                            String imei1 = tm.getImei(0);
                            String imei2 = tm.getImei(1);
                            if (TextUtils.isEmpty(imei1) && TextUtils.isEmpty(imei2)) {
                                String meid = tm.getMeid();
                                phoneInfo.put("imei1", meid);
                            } else {
                                phoneInfo.put("imei1", imei1);
                                phoneInfo.put("imei2", imei2);
                            }
                        }
                    } else {
                        phoneInfo = DeviceUtils.getPhoneInfo(context);
                    }
                    // A map without "imei1" yields null here, which the isEmpty check below treats
                    // the same as an empty string.
                    deviceId = phoneInfo.get("imei1");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The identifier is hashed rather than sent raw: MD5 over its default-charset bytes gives
        // a 16-byte digest, which HexEncoder turns into text; if hashing throws, "immd5" is still
        // added but with a null value.
        if (!TextUtils.isEmpty(deviceId)) {
            String deviceIdMd5 = null;
            if (deviceId != null) {
                try {
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    byte[] bytes = md.digest(deviceId.getBytes());
                    deviceIdMd5 = HexEncoder.encode(bytes);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            map.put("immd5", deviceIdMd5);
        }
        Locale locale = Locale.getDefault();
        // Country part of the default locale, such as "US"; it is an empty string for a locale
        // without a country.
        map.put("local", locale.getCountry());
        String networkOperator = null;
        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                // The network operator code: MCC followed by MNC.
                networkOperator = telephonyManager.getNetworkOperator();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        map.put("opcode", networkOperator);
        // Remains "none" when there is no active network. A type name of "mobile" (compared
        // case-insensitively) is replaced by the subtype name, e.g. "LTE", while other names such
        // as "WIFI" are sent unchanged.
        String type = "none";
        try {
            // The ConnectivityManager is cached in a static field of DeviceUtils and created here
            // only on first use.
            if (DeviceUtils.connectivityManager == null) {
                DeviceUtils.connectivityManager = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            NetworkInfo netInfo = DeviceUtils.connectivityManager.getActiveNetworkInfo();
            if (netInfo != null) {
                type = netInfo.getTypeName();
                if ("mobile".equals(type.toLowerCase())) {
                    type = netInfo.getSubtypeName();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        map.put("net", type);
        map.put("sdkna", "1.0.0");
        // Sent as 0 when the app's own package cannot be found.
        int appV = 0;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo =
                    packageManager.getPackageInfo(context.getPackageName(), 0);
            appV = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        map.put("appv", appV);
        String appVn = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            appVn = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        map.put("appvn", appVn);
        String anid = "";
        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            anid = telephonyManager.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        map.put("anid", anid);
        map.put("app", context.getPackageName());
        // oaid is the only config value skipped when empty; token and channel are always added,
        // and a null value ends up in the URL as the text "null" because only String values go
        // through Uri.encode.
        if (!TextUtils.isEmpty(SdkConfig.oaid)) {
            map.put("oaid", SdkConfig.oaid);
        }
        map.put("tk", SdkConfig.token);
        map.put("plat", "android");
        map.put("channel", SdkConfig.channel);
        map.put("ts", System.currentTimeMillis());
        // Only the interface named "wlan0" is used. Each byte becomes two uppercase hex digits
        // plus a colon and the last colon is dropped, so bytes 0A 1B 2C 3D 4E 5F give
        // "0A:1B:2C:3D:4E:5F". The value stays empty when no wlan0 exists and becomes null when it
        // has no hardware address.
        String mac = "";
        try {
            List<NetworkInterface> networkInterfaces =
                    Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface anInterface : networkInterfaces) {
                if (!anInterface.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] macBytes = anInterface.getHardwareAddress();
                if (macBytes == null) {
                    mac = null;
                    break;
                }
                StringBuilder macHex = new StringBuilder();
                for (final byte b : macBytes) {
                    final String hex = String.format("%02X:", b);
                    macHex.append(hex);
                }
                if (macHex.length() > 0) {
                    macHex.deleteCharAt(macHex.length() - 1);
                }
                mac = macHex.toString();
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        map.put("mac", mac);

        for (Map.Entry<String, Object> entry : extendInfo.entrySet()) {
            map.put(entry.getKey(), entry.getValue());
        }

        // Keys appear in HashMap iteration order, not insertion order. String values are
        // percent-encoded with Uri.encode, while numbers are appended as their toString form.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            sb.append(entry.getKey()).append("=");
            Object o = entry.getValue();
            if (o instanceof String) {
                o = Uri.encode((String) o);
            }
            sb.append(o).append("&");
        }
        // Drops the trailing "&"; the map always holds entries, so the builder always ends with
        // one.
        sb.deleteCharAt(sb.length() - 1);
        String realUrl = sb.toString();
        Logger.log("upload token url:" + realUrl);
        httpGet(realUrl, new ResponseHandler() {
            @Override
            public void onFinish(String response) {
                Logger.log("onFinish:" + response);
                // Marked as sent before ret is checked, so a non-200 reply still stops later
                // sendDeviceId calls while the retry below continues.
                setDeviceIdSent(true);
                if (callback != null) {
                    RiskType riskType = RiskType.OTHER;
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A missing ret reads as 0 and, like any value other than 200, goes to
                        // onError, which schedules another upload; the callback is not invoked on
                        // that path.
                        int ret = jsonObject.optInt("ret", 0);
                        if (ret != 200) {
                            onError(new Exception("return ret:" + ret));
                            return;
                        }
                        // A missing "data" object, an unknown riskLevel or a JSON parse failure
                        // all leave RiskType.OTHER, and only for OTHER is the raw response passed
                        // as the second argument; otherwise it is null.
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data != null) {
                            String level = data.optString("riskLevel");
                            if (TextUtils.equals(level, "PASS")) {
                                riskType = RiskType.PASS;
                            } else if (TextUtils.equals(level, "REVIEW")) {
                                riskType = RiskType.REVIEW;
                            } else if (TextUtils.equals(level, "REJECT")) {
                                riskType = RiskType.REJECT;
                            } else if (TextUtils.equals(level, "VERIFY")) {
                                riskType = RiskType.VERIFY;
                            } else {
                                riskType = RiskType.OTHER;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onResult(riskType, riskType == RiskType.OTHER ? response : null);
                }
            }

            @Override
            public void onError(Exception e) {
                Logger.log("onError:" + e.getMessage());
                // The id is read again inside the task because SmAntiFraud may have obtained one
                // during the delay.
                Runnable task = () -> {
                    String newDeviceIdSM = SmAntiFraud.getDeviceId();
                    Logger.log("send device id :" + newDeviceIdSM);
                    upload(context, newDeviceIdSM, callback);
                };
                // Each failure schedules one more attempt with a delay of 5000, and each attempt
                // that fails schedules another.
                TaskScheduler.schedule(task, 5000);
            }
        });
    }

    /**
     * 发送 DeviceId 至服务器,获取风险等级
     *
     * @param context 上下文对象
     */
    public static void sendDeviceId(final Context context,
                                    final AntiFraudCallback callback, final ReadyCallback readyCallback) {
        Logger.log("sendDeviceId");
        // Only a received reply sets this flag, so calls made while an upload is still pending
        // proceed and may start another upload.
        if (deviceIdSent) {
            Logger.log("deviceId send, return");
            return;
        }
        String deviceIdSM = SmAntiFraud.getDeviceId();
        // When the id is already available, readyCallback fires before the upload begins.
        if (!TextUtils.isEmpty(deviceIdSM)) {
            Logger.log("send device id :" + deviceIdSM);
            if (readyCallback != null) {
                readyCallback.onReady();
            }
            upload(context, deviceIdSM, callback);
        } else {
            Logger.log("register callback");
            // Both this callback and the delayed task below can lead to an upload; sdkReady stops
            // the delayed task only if onSuccess has already run by then.
            SmAntiFraud.registerServerIdCallback(
                    new SmAntiFraud.IServerSmidCallback() {
                        @Override
                        public void onSuccess(String arg) {
                            sdkReady = true;
                            if (readyCallback != null) {
                                readyCallback.onReady();
                            }
                            String deviceIdSM = SmAntiFraud.getDeviceId();
                            Logger.log("send device id :" + deviceIdSM);
                            upload(context, deviceIdSM, callback);
                        }

                        @Override
                        public void onError(int code) {
                            Logger.log("registerServerIdCallback.onError:" + code);
                            // After an error the upload is retried after a delay of 5000 even if
                            // the id is still empty; readyCallback fires only when a non-empty id
                            // has appeared.
                            Runnable task = () -> {
                                String deviceIdSM = SmAntiFraud.getDeviceId();
                                Logger.log("send device id onError:" + deviceIdSM);
                                if (readyCallback != null &&
                                        !TextUtils.isEmpty(deviceIdSM)) {
                                    readyCallback.onReady();
                                }
                                upload(context, deviceIdSM, callback);
                            };
                            TaskScheduler.schedule(task, 5000);
                        }
                    });
            // Fallback in case the server id callback does not fire within 10 * 1000; it uploads
            // whatever id is available, possibly an empty one.
            Runnable delayTask = () -> {
                if (sdkReady) {
                    return;
                }
                String delayDeviceIdSM = SmAntiFraud.getDeviceId();
                Logger.log("send device id delay:" + delayDeviceIdSM);
                if (readyCallback != null && !TextUtils.isEmpty(delayDeviceIdSM)) {
                    readyCallback.onReady();
                }
                upload(context, delayDeviceIdSM, callback);
            };
            TaskScheduler.schedule(delayTask, 10 * 1000);
        }
    }

    public interface ReadyCallback {
        void onReady();
    }

    /**
     * Returns its argument unchanged, so a caller can set the flag and test it in one expression.
     */
    public static boolean setDeviceIdSent(boolean sent) {
        deviceIdSent = sent;
        return sent;
    }


    /**
     * Starts a new thread for each request, with connect and read timeouts of 8000 ms each. A
     * reply with status 400 or higher makes getInputStream throw, so it reaches onError rather
     * than onFinish. The connection is disconnected in every outcome.
     */
    public static void httpGet(final String urlStr, final ResponseHandler handler) {
        new Thread(() -> {
            InputStream in = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(urlStr);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                in = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder result = new StringBuilder();
                String line;
                // readLine strips line breaks, so a multi-line body is joined into one string,
                // which does not affect the JSON parsing in upload.
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                if (handler != null) {
                    Logger.log("listener.onFinish()");
                    handler.onFinish(result.toString());
                }
            } catch (Exception e) {
                if (handler != null) {
                    Logger.log("listener.onError()");
                    handler.onError(e);
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }
}

package com.velnelin.proguard;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The money server's client. Requests run on a worker thread and answer on the main thread; each
 * one carries the stored token as a bearer token.
 */
public class HttpClient {
    /** The money server's address, ending in "/"; a run points it at its own server. */
    public static String serverUrl = "https://money.example/";
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * The pairs go into the query, after the path's own "?".
     */
    public static void get(String path, List<NameValuePair> params, HttpCallback callback) {
        request("GET", path + (path.contains("?") ? "" : "?") + encode(params), null, null, callback);
    }

    /**
     * A non-null json is the body; otherwise the pairs are sent as a form.
     */
    public static void post(String path, List<NameValuePair> params, JSONObject json, HttpCallback callback) {
        if (json != null) {
            request("POST", path, "application/json; charset=utf-8", json.toString(), callback);
        } else {
            request("POST", path, "application/x-www-form-urlencoded", encode(params), callback);
        }
    }

    private static String encode(List<NameValuePair> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (NameValuePair pair : params) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(Uri.encode(pair.name)).append('=').append(Uri.encode(pair.value));
            }
        }
        return sb.toString();
    }

    private static void request(String method, String path, String contentType, String body, HttpCallback callback) {
        String token = UserStore.getInstance(AppContext.context).getToken();
        String url = serverUrl + (path.startsWith("/") ? path.substring(1) : path);
        EXECUTOR.execute(() -> {
            int status = -1;
            String data = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                if (!TextUtils.isEmpty(token)) {
                    connection.setRequestProperty("Authorization", "Bearer " + token);
                }
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", contentType);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                status = connection.getResponseCode();
                if (status / 100 == 2) {
                    data = read(connection.getInputStream());
                }
            } catch (IOException e) {
                AppLog.logMessage("http error : ", url + " " + e);
                status = -1;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            final int code = status;
            final String result = data;
            MAIN.post(() -> {
                if (result != null) {
                    callback.onSuccess(result);
                } else {
                    callback.onFail(code);
                }
            });
        });
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}

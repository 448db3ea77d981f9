package com.base.lib.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the outside networking library's BaseApi (no registry serves it), with only the
 * members ApiClient uses. {@link #post} sends the key/value pairs form-encoded
 * (application/x-www-form-urlencoded, UTF-8) to base URL + action on a worker thread and hands the
 * reply body to {@link #onResponse} on the main thread. On an IO error or a non-2xx reply nothing
 * is delivered (it is logged).
 * <p>
 * The base URL is a setting: the system property {@code api.url} when set (read at each post),
 * else the URL given to the constructor.
 */
public abstract class BaseApi {
    private static final String TAG = "BaseApi";
    /** One worker: requests go out one after another, in the order they were posted. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BaseApi-worker");
        t.setDaemon(true);
        return t;
    });

    protected Context context;
    private final String baseUrl;

    /** @param rawRes unused by the stand-in */
    public BaseApi(Context context, int rawRes, String baseUrl) {
        this.context = context;
        this.baseUrl = baseUrl;
    }

    /** Posts keyValues (k1, v1, k2, v2, …) form-encoded to base URL + action. */
    protected void post(final String action, String[] keyValues) {
        final String url = join(baseUrl(), action);
        final byte[] form = encode(keyValues);
        WORKER.execute(() -> {
            try {
                final String body = send(url, form);
                new Handler(Looper.getMainLooper()).post(() -> onResponse(action, body));
            } catch (IOException e) {
                Log.w(TAG, "POST " + url + " failed: " + e);
            }
        });
    }

    public abstract void onResponse(String action, String content);

    private String baseUrl() {
        String setting = System.getProperty("api.url");
        return setting != null && !setting.isEmpty() ? setting : baseUrl;
    }

    private static String join(String base, String action) {
        if (base.endsWith("/") && action.startsWith("/")) return base + action.substring(1);
        if (!base.endsWith("/") && !action.startsWith("/")) return base + "/" + action;
        return base + action;
    }

    private static byte[] encode(String[] keyValues) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(keyValues[i], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1] == null ? "" : keyValues[i + 1], StandardCharsets.UTF_8));
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String send(String url, byte[] form) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setFixedLengthStreamingMode(form.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form);
            }
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) throw new IOException("HTTP " + status);
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                for (int n; (n = in.read(chunk)) != -1; ) buf.write(chunk, 0, n);
                return buf.toString(StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }
}

/*
 * Sends fire-and-forget analytics events as JSON POST requests, each tagged with a persistent
 * anonymous client id. getClientId creates the id on first use, stores it in private shared
 * preferences and caches it in a static field. track resolves the id on the caller's thread, then
 * hands the HTTP request to one background thread, so events go out one at a time in submission
 * order.
 */
package com.normelia.radio;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class AnalyticsTracker {

    /** Endpoint that receives analytics events. */
    public static final String ANALYTICS_EVENT_URL =
            "https://radio-app.example/api/live/analytics/event";

    /** App version reported with each event. */
    public static final String APP_VERSION = "2.2.11";

    /**
     * One worker thread, so requests run one after another; a slow request (up to 5 s connect plus
     * 5 s read) delays later events.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private static final String PREFS_NAME = "vivarock_ga4_prefs";
    private static final String KEY_CLIENT_ID = "anon_client_id";
    /**
     * Volatile so the unlocked fast path in getClientId sees a fully set value.
     */
    private static volatile String cachedClientId;

    private AnalyticsTracker() {
    }

    /** Returns the persisted anonymous client id (`and_` followed by a random UUID without dashes). */
    public static String getClientId(Context context) {
        if (cachedClientId != null && !cachedClientId.isEmpty()) return cachedClientId;
        synchronized (AnalyticsTracker.class) {
            // Checked again under the lock so two threads racing past the first check do not both
            // generate an id.
            if (cachedClientId != null && !cachedClientId.isEmpty()) return cachedClientId;
            if (context == null) {
                // Without a context the id cannot be stored and lasts only for this process.
                cachedClientId = "and_" + UUID.randomUUID().toString().replace("-", "");
                return cachedClientId;
            }
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String stored = prefs.getString(KEY_CLIENT_ID, "");
            // Stored values shorter than 8 characters are replaced; a generated id is 36
            // characters (4 prefix plus 32 hex).
            if (stored == null || stored.length() < 8) {
                stored = "and_" + UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(KEY_CLIENT_ID, stored).apply();
            }
            cachedClientId = stored;
            return cachedClientId;
        }
    }

    public static void track(Context context, String eventName) {
        track(context, eventName, null);
    }

    /**
     * Sends a single event on a background executor.
     * Never throws: any failure is silently swallowed.
     */
    public static void track(Context context, String eventName, Map<String, Object> eventParams) {
        // Null or blank event names are dropped before any id lookup or network work.
        if (eventName == null || eventName.trim().isEmpty()) return;
        final String clientId = getClientId(context);
        final String safeEventName = eventName.trim();
        EXECUTOR.execute(() -> {
            HttpURLConnection conn = null;
            try {
                JSONObject body = new JSONObject();
                body.put("client_id", clientId);
                body.put("platform", "android");
                body.put("app_version", APP_VERSION);
                body.put("event_name", safeEventName);
                JSONObject params = new JSONObject();
                if (eventParams != null) {
                    for (Map.Entry<String, Object> entry : eventParams.entrySet()) {
                        // Entries with a null key or null value are skipped rather than sent.
                        if (entry.getKey() != null && entry.getValue() != null) {
                            params.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
                body.put("params", params);
                URL url = new URL(ANALYTICS_EVENT_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", AppLang.userAgent());
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(payload);
                }
                // Reading the response code completes the request; the result is ignored.
                conn.getResponseCode();
            } catch (Exception ignored) {
                // Analytics failures are ignored.
            } finally {
                // Runs on every path, including failures, so each request releases its connection.
                if (conn != null) conn.disconnect();
            }
        });
    }
}

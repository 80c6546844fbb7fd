/*
 * Checks how AnalyticsTracker keeps its client id and how it sends events, under Robolectric. The
 * id test acts out a process restart by clearing the tracker's static in-memory id through
 * reflection while the SharedPreferences copy stays, so getClientId must read the stored value
 * again and either keep it or replace it. The delivery test starts the local servers through
 * StandInServer and counts the events of one name already received. It sends one more event, then
 * polls the server's event list until that count grows.
 */
package com.normelia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.normelia.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

    /**
     * Reads the whole GET response as UTF-8 and parses it as one JSON object; try-with-resources
     * closes the stream even when parsing fails.
     */
    static JSONObject getJson(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The events of that name the stand-in has received, oldest first. */
    static JSONArray events(String name) throws Exception {
        return getJson("https://radio-app.example/api/live/analytics/events?event_name=" + name).getJSONArray("events");
    }

    private static SharedPreferences prefs(Application app) {
        // The file name comes from the tracker's own private constant, so the test writes to the
        // same preferences file the tracker reads.
        String name = ReflectionHelpers.getStaticField(AnalyticsTracker.class, "PREFS_NAME");
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** A new process: the id cached in memory is gone, the stored one is not. */
    private static void restartProcess() {
        ReflectionHelpers.setStaticField(AnalyticsTracker.class, "cachedClientId", null);
    }

    @Test
    public void theStoredClientIdIsKeptAndAnUnusableOneIsReplaced() {
        Application app = RuntimeEnvironment.getApplication();
        restartProcess();
        // commit rather than apply, so the value is written before getClientId reads it.
        prefs(app).edit().putString("anon_client_id", "and_fromthelastrun").commit();
        assertEquals("and_fromthelastrun", AnalyticsTracker.getClientId(app));

        restartProcess();
        // A stored id this short is treated as unusable: the tracker makes an id of and_ plus 32
        // lowercase hex digits and stores it in place of the old one.
        prefs(app).edit().putString("anon_client_id", "and_x").commit();
        String id = AnalyticsTracker.getClientId(app);
        assertTrue(id, id.matches("and_[0-9a-f]{32}"));
        assertEquals(id, prefs(app).getString("anon_client_id", ""));
    }

    @Test
    public void anEventReachesTheServerWithTheClientIdAndWithoutNullParams() throws Exception {
        StandInServer.startAll();
        Application app = RuntimeEnvironment.getApplication();
        // Counting first keeps the test valid even when earlier runs left events of this name on
        // the server.
        int before = events("analytics_body_check").length();
        Map<String, Object> params = new HashMap<>();
        params.put("screen_name", "Revista");
        params.put("missing", null);
        // The name is padded with spaces, yet the event is found under the trimmed name; the null
        // parameter is expected to be dropped from the body.
        AnalyticsTracker.track(app, "  analytics_body_check ", params);

        JSONArray received = new JSONArray();
        // Delivery is asynchronous: this polls up to 50 times at 100 ms, about 5 s in all, and
        // stops as soon as the count changes.
        for (int i = 0; i < 50 && received.length() == before; i++) {
            Thread.sleep(100);
            received = events("analytics_body_check");
        }
        assertEquals(before + 1, received.length());
        // The list is oldest first, so the new event sits at index before.
        JSONObject body = received.getJSONObject(before);
        assertEquals(AnalyticsTracker.getClientId(app), body.getString("client_id"));
        assertEquals("android", body.getString("platform"));
        assertEquals(AnalyticsTracker.APP_VERSION, body.getString("app_version"));
        assertEquals("Revista", body.getJSONObject("params").getString("screen_name"));
        assertFalse(body.getJSONObject("params").has("missing"));
    }
}

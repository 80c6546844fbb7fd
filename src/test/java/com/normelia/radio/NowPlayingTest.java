package com.normelia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.normelia.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** The Live tab's now playing, from the stand-in station server and its stream. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {

    /**
     * Fetches fresh JSON on every call, so a polling condition always compares against the
     * server's current item; checked exceptions become AssertionError because a BooleanSupplier
     * cannot throw them.
     */
    private static JSONObject serverNowPlaying() {
        try {
            return AnalyticsTrackerTest.getJson(StationApiRepository.NOW_PLAYING_URL);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Asks the stand-in for a song with a dedication; the first catalogue song that is free. */
    private static void requestWithDedication(String requester, String dedication) throws Exception {
        for (int songId = 101; songId < 127; songId++) {
            HttpURLConnection c = (HttpURLConnection) new URL(StationApiRepository.REQUEST_URL).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(new JSONObject().put("song_id", songId).put("requester", requester)
                        .put("dedication", dedication).toString().getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode sends the request; any reply other than 200 moves on to the next id
            // without reading the body.
            if (c.getResponseCode() == 200) return;
        }
        throw new AssertionError("the stand-in took no request");
    }

    private static void swipeRight(View view) {
        long t = SystemClock.uptimeMillis();
        // Moves 140 px to the right (x from 20 to 160) with a 4 px drift in y. The four events
        // fall at t, t+20, t+40 and t+60 ms and share down time t.
        float[][] path = {{20, 40}, {80, 42}, {150, 44}, {160, 44}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < path.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, actions[i], path[i][0], path[i][1], 0));
        }
    }

    /** Runs the app until the condition holds, for at most the given seconds (a break on air lasts up to 36 s). */
    private static boolean await(BooleanSupplier condition, int seconds) {
        // Runs the app 200 ms at a time, five steps a second, so 45 seconds allows up to 225
        // steps. It stops early once the condition holds, and the result is a final check rather
        // than the loop's exit reason.
        for (int i = 0; i < seconds * 5 && !condition.getAsBoolean(); i++) RobolectricHost.run(200);
        return condition.getAsBoolean();
    }

    private static int artWidth(JSONObject payload) {
        String url = StationApiRepository.resolveAlbumArtUrl(payload.optJSONObject("now_playing").optString("album_art"));
        try {
            return url.isEmpty()
                    ? ((BitmapDrawable) RuntimeEnvironment.getApplication().getDrawable(R.mipmap.ic_launcher)).getBitmap().getWidth()
                    : ImageIO.read(new URL(url)).getWidth();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void liveTabShowsTheServersTrackAndKeepsTheStreamsWhenTheServerIsDown() throws Exception {
        StandInServer.startAll();
        // Made before launch, so the dedication is already on the server when the screen first
        // loads.
        requestWithDedication("Prueba Ahora Suena", "Para la banda del taller");
        View screen = MainActivityTest.launch();
        TextView title = MainActivityTest.field("songTitleView");
        ImageView art = MainActivityTest.field("albumArtView");
        ProgressBar bar = MainActivityTest.field("trackProgressBar");

        // Idle: the server's current item with its art, up next, the recent covers and the
        // dedication the server holds.
        assertTrue(MainActivityTest.waitFor(() -> {
            // Each poll takes a new snapshot and compares every part of the screen with that same
            // snapshot, since the server's current item can change while the test waits.
            JSONObject server = serverNowPlaying();
            // The first up-next entry must appear as "A continuación: artist — title".
            JSONObject next = server.optJSONArray("up_next").optJSONObject(0);
            List<String> texts = RobolectricHost.shownTexts(screen);
            return title.getText().toString().equals(server.optJSONObject("now_playing").optString("title"))
                    && texts.contains("A continuación: " + next.optString("artist") + " — " + next.optString("title"))
                    && texts.contains("“Para la banda del taller”") && texts.contains("Prueba Ahora Suena")
                    && art.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth() == artWidth(server);
        }));
        TextView coverStatus = MainActivityTest.field("pandoraCoverStatusView");
        assertTrue(coverStatus.getText().toString().startsWith("● EN VIVO · Desliza ← → ("));
        // The progress is captured and must later grow, which shows the bar advances while idle,
        // not just that it was set once.
        int progress = bar.getProgress();
        assertTrue(MainActivityTest.waitFor(() -> bar.getProgress() > progress));

        // A swipe on the cover shows the track before, in the status line and the story card.
        swipeRight(art);
        // Read right after the swipe with no run of the app, so the status must change during the
        // touch dispatch itself.
        String shown = coverStatus.getText().toString();
        assertTrue(shown, shown.startsWith("#1 · "));
        // The rest of the status after the "#1 · " prefix must also appear elsewhere on screen.
        // For example, "#1 · Ciudad" requires "Ciudad".
        assertTrue(RobolectricHost.shownTexts(screen).contains(shown.substring("#1 · ".length())));
        MainActivityTest.find(screen, "● Volver a En Vivo").performClick();
        assertTrue(coverStatus.getText().toString().startsWith("● EN VIVO"));

        // Playing a song: the stream's title with the matching server track's album and subcategory,
        // on screen and in what the service publishes.
        MainActivityTest.find(screen, "▶  ESCUCHAR EN VIVO").performClick();
        RadioPlaybackService service = RobolectricHost.service().get();
        TextView subcategory = MainActivityTest.field("songSubcatView");
        // A one-element array lets the lambda hand the matched track out, because a lambda can
        // only capture effectively final locals.
        StationApiRepository.TrackSnapshot[] matched = new StationApiRepository.TrackSnapshot[1];
        // Matching runs only after playback has started and metadata has arrived. An ad break is
        // rejected, and the screen title and the service's metaTitle must both equal the stream
        // title.
        assertTrue(await(() -> {
            IcyLiveStreamEngine.IcyMetadata stream = MainActivityTest.field("activeIcyMetadata");
            if (!service.isPlaying() || stream == null) return false;
            matched[0] = StationApiRepository.findMatchingServerTrack(
                    MainActivityTest.field("latestServerNowPlaying"), stream.artist, stream.title);
            return matched[0] != null && !stream.isAdBreak && title.getText().toString().equals(stream.title)
                    && stream.title.equals(ReflectionHelpers.getField(service, "metaTitle"));
        }, 45));
        String album = ReflectionHelpers.getField(service, "metaAlbum");
        // The service's album line starts with the server track's album followed by " · "; the
        // rest is not checked here.
        assertTrue(album, album.startsWith(matched[0].album + " · "));
        assertEquals(matched[0].subcategory, subcategory.getText().toString());

        // The station server goes down: the stream's title stays, without a crash.
        System.setProperty("normelia.standin.down", "station.example");
        try {
            assertEquals(503, ((HttpURLConnection) new URL(StationApiRepository.NOW_PLAYING_URL).openConnection()).getResponseCode());
            RobolectricHost.run(6000);
            IcyLiveStreamEngine.IcyMetadata stream = MainActivityTest.field("activeIcyMetadata");
            // During an ad break the screen title may differ from the stream's, so either case
            // passes.
            assertTrue(stream.isAdBreak || stream.title.equals(title.getText().toString()));
            assertTrue(service.isPlaying());
            assertFalse(MainActivityTest.activity.isFinishing());
        } finally {
            // Cleared in finally so the host is up again even when an assertion above fails.
            System.clearProperty("normelia.standin.down");
        }
    }
}

package com.normelia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RadioPlaybackServiceTest {

    /** The StreamTitle that the stand-in stream sends now. */
    static String onAirStreamTitle() throws Exception {
        // Asking for metadata makes the stream interleave it. After icy-metaint audio bytes comes
        // one length byte, and the metadata block is that byte times 16 bytes long; a length byte
        // of 3 means 48 bytes.
        HttpURLConnection c = (HttpURLConnection) new URL(IcyLiveStreamEngine.PRIMARY_STREAM_URL).openConnection();
        c.setRequestProperty("Icy-MetaData", "1");
        try (InputStream in = c.getInputStream()) {
            // Without an icy-metaint header, parseInt gets null and throws NumberFormatException,
            // which fails the caller.
            in.readNBytes(Integer.parseInt(c.getHeaderField("icy-metaint")));
            return IcyLiveStreamEngine.extractIcyField(new String(in.readNBytes(in.read() * 16), StandardCharsets.UTF_8), "StreamTitle");
        } finally {
            c.disconnect();
        }
    }

    static void runUntil(BooleanSupplier done, long maxMillis) {
        // The condition is tested before each 250 ms step, so maxMillis 8000 allows at most 32
        // steps. The final assertTrue fails the test if the condition never holds.
        for (long waited = 0; !done.getAsBoolean() && waited < maxMillis; waited += 250) RobolectricHost.run(250);
        assertTrue(done.getAsBoolean());
    }

    /** Taps play on the screen and runs the app until the bound service plays. */
    static RadioPlaybackService playFromScreen(View screen) {
        // The service is taken before the click, and the same object is then polled until it
        // plays.
        RadioPlaybackService service = RobolectricHost.service().get();
        MainActivityTest.find(screen, "▶  ESCUCHAR EN VIVO").performClick();
        runUntil(service::isPlaying, 15000);
        return service;
    }

    /** The listener through which the service's engine releases each stream title. */
    static IcyLiveStreamEngine.Listener streamTitles(RadioPlaybackService service) {
        // Two reflective reads: the service's streamEngine field, then that engine's listener
        // field.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(service, "streamEngine"), "listener");
    }

    private static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    @Test
    public void playShowsTheStreamTitleAndScreenAndNotificationPauseAndStopIt() throws Exception {
        View screen = MainActivityTest.launch();
        RadioPlaybackService service = playFromScreen(screen);
        assertNotNull(MainActivityTest.find(screen, "● EN VIVO · ON AIR"));
        runUntil(() -> {
            try {
                // Every poll opens a new stream connection, so the screen is compared with
                // whatever title is on air at that moment.
                return MainActivityTest.find(screen, IcyLiveStreamEngine.parseIcyMetadata(onAirStreamTitle(), "", false).title) != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 8000);

        // The notification's first action pauses, then plays again; the screen's button pauses.
        Notification playing = notifications().get(0);
        assertEquals("Pausar", playing.actions[0].title.toString());
        playing.actions[0].actionIntent.send();
        RobolectricHost.run(500);
        // After a pause the service must be neither playing nor still connecting.
        assertFalse(service.isPlaying() || service.isConnecting());
        assertNotNull(MainActivityTest.find(screen, "PAUSADO · TOCA PLAY PARA ESCUCHAR EN VIVO"));
        Notification paused = notifications().get(0);
        assertEquals("Escuchar", paused.actions[0].title.toString());
        paused.actions[0].actionIntent.send();
        runUntil(service::isPlaying, 15000);
        MainActivityTest.find(screen, "❚❚  PAUSAR EN VIVO").performClick();
        RobolectricHost.run(500);
        assertFalse(service.isPlaying() || service.isConnecting());

        // Stop from the notification while playing ends the service and removes the notification.
        playFromScreen(screen);
        // The second action of the notification posted while playing is the stop action; the pause
        // and resume steps above used the first.
        notifications().get(0).actions[1].actionIntent.send();
        RobolectricHost.run(500);
        assertFalse(service.isPlaying() || service.isConnecting());
        // Robolectric records stopSelf, which shows the service ended itself rather than just
        // pausing.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(notifications().isEmpty());
        assertNotNull(MainActivityTest.find(screen, "▶  ESCUCHAR EN VIVO"));
    }
}

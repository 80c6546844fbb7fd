package com.normelia.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normelia.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's part that Android does on a device and Robolectric leaves out: it starts the
 * stand-in servers of stubs/ that the app's hosts resolve to here, creates the
 * playback service for bindService, hands it the intents of startService, lets the shadow
 * MediaPlayer read the URL it is given as a player would, and runs the main looper in real time.
 */
public final class RobolectricHost {

    private static ServiceController<RadioPlaybackService> service;
    private static int startId;
    private static final Set<MediaPlayer> players = ConcurrentHashMap.newKeySet();

    private RobolectricHost() {}

    public static void prepare(Application app) {
        StandInServer.startAll();
        service = Robolectric.buildService(RadioPlaybackService.class).create();
        Intent bind = new Intent(app, RadioPlaybackService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, RadioPlaybackService.class), service.get().onBind(bind));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            readLikeAPlayer(source);
            // A negative delay leaves prepareAsync pending until the first audio bytes arrive; a live
            // stream has no end, so its completion is put beyond any run (-1 would complete at once).
            return new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, -1);
        });
    }

    /** Reads the stream the player was pointed at and marks it prepared once audio arrives. */
    private static void readLikeAPlayer(DataSource source) {
        Handler main = new Handler(Looper.getMainLooper());
        Thread reader = new Thread(() -> {
            byte[] buf = new byte[8192];
            boolean prepared = false;
            try (InputStream in = new URL((String) ReflectionHelpers.getField(source, "dataSource")).openStream()) {
                int n;
                while ((n = in.read(buf)) >= 0) {
                    if (n > 0 && !prepared) {
                        prepared = true;
                        main.post(() -> prepare(source));
                    }
                    Thread.sleep(n * 1000L / 16000L + 1); // about 128 kbit/s, as a player drains
                }
            } catch (Exception ignored) {
                // The engine closed its proxy or the stream ended: a player stops reading too.
            }
        }, "host-media-reader");
        reader.setDaemon(true);
        reader.start();
    }

    private static void prepare(DataSource source) {
        for (MediaPlayer player : players) {
            ShadowMediaPlayer shadow = shadowOf(player);
            if (source.equals(shadow.getDataSource()) && shadow.getState() == ShadowMediaPlayer.State.PREPARING) {
                shadow.invokePreparedListener();
            }
        }
    }

    /** Runs the main looper for the given real time, delivering started services on the way. */
    public static void run(long millis) {
        long last = System.nanoTime();
        long end = last + millis * 1_000_000L;
        while (last < end) {
            Intent started;
            while ((started = shadowOf((Application) service.get().getApplicationContext()).getNextStartedService()) != null) {
                service.withIntent(started).startCommand(0, ++startId);
            }
            // The clock moves by the real time gone, so the player's position keeps pace with the stream.
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public static ServiceController<RadioPlaybackService> service() {
        return service;
    }

    /** The texts of every shown TextView under the view, in layout order. */
    public static List<String> shownTexts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) out.add(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    public static void savePng(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

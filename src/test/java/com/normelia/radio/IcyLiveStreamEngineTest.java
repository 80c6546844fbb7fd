/*
 * Tests IcyLiveStreamEngine on two levels. The parser tests feed raw ICY titles to
 * parseIcyMetadata and extractIcyField and check the kind, the duration, the artist and title
 * split, and the artwork cleanup. The live tests build an engine on the Robolectric application
 * with a recording listener, start playback against the local server and drive the MediaPlayer
 * shadow. The proxy test reads the loopback URL that the engine hands to the player and compares
 * the bytes with the loop file; the others force a server-died error or a buffering event and
 * check the status texts. Each live test releases its engine in finally.
 */
package com.normelia.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class IcyLiveStreamEngineTest {

    @Test
    public void adBreakTitlesAreCommercialsOrHouseSpotsWithTheirDurations() {
        // An ADBREAK_ code carries the break length in milliseconds, so 30000 gives 30.0 s; the
        // break is a commercial, not a house spot.
        IcyLiveStreamEngine.IcyMetadata coded = IcyLiveStreamEngine.parseIcyMetadata("ADBREAK_30000", "", false);
        assertTrue(coded.isAdBreak);
        assertFalse(coded.isHouseSpot);
        assertEquals(30.0, coded.adDurationSec, 0.0);
        assertEquals("commercial", coded.assetKind);
        // A duration outside 5..300 s is ignored and the coded break lasts the default minute.
        assertEquals(60.0, IcyLiveStreamEngine.parseIcyMetadata("ADBREAK_900", "", false).adDurationSec, 0.0);

        // A commercial pause named in plain words, without a code, is a house spot of the sponsor
        // kind with no duration; the third argument, true here, comes back as
        // isMidStreamTransition.
        IcyLiveStreamEngine.IcyMetadata spot = IcyLiveStreamEngine.parseIcyMetadata("Pausa Comercial - Taller Ruiz", "", true);
        assertTrue(spot.isAdBreak);
        assertTrue(spot.isHouseSpot);
        assertEquals("sponsor", spot.assetKind);
        assertEquals(0.0, spot.adDurationSec, 0.0);
        assertTrue(spot.isMidStreamTransition);
    }

    @Test
    public void requestsStoriesAndPromosGetTheirKindsAndTeaserWinsOverSweeper() {
        // A live request is flagged isKasemMystery and gets a request_intro of 16 s; a story gets
        // 36 s and a teaser 32 s.
        IcyLiveStreamEngine.IcyMetadata request = IcyLiveStreamEngine.parseIcyMetadata("Pedido en Vivo - Ana", "", false);
        assertTrue(request.isKasemMystery);
        assertEquals("request_intro", request.assetKind);
        assertEquals(16.0, request.adDurationSec, 0.0);

        IcyLiveStreamEngine.IcyMetadata story = IcyLiveStreamEngine.parseIcyMetadata("Historia Misteriosa 12", "", false);
        assertEquals("kasem_story", story.assetKind);
        assertEquals(36.0, story.adDurationSec, 0.0);

        // The title holds both coming up and sweeper, and the teaser kind wins; a promo does not
        // count as an ad break.
        IcyLiveStreamEngine.IcyMetadata promo = IcyLiveStreamEngine.parseIcyMetadata("Coming Up sweeper", "", false);
        assertEquals("teaser", promo.assetKind);
        assertEquals(32.0, promo.adDurationSec, 0.0);
        assertFalse(promo.isAdBreak);
    }

    @Test
    public void songTitlesSplitAtTheFirstDashAndPlaceholderArtIsDropped() {
        // Only the first dash splits the title: everything after it, dashes included, becomes the
        // title.
        IcyLiveStreamEngine.IcyMetadata song = IcyLiveStreamEngine.parseIcyMetadata(
                "Lobos del Norte - La Pistola - En Vivo", "https://art.example/no_image.jpg", false);
        assertEquals("Lobos del Norte", song.artist);
        assertEquals("La Pistola - En Vivo", song.title);
        // The placeholder artwork URL is cleared to an empty string.
        assertEquals("", song.artworkUrl);
        assertEquals("song", song.assetKind);
        // With nothing after the dash, the whole text is kept as the title.
        assertEquals("Band -", IcyLiveStreamEngine.parseIcyMetadata("Band -", "", false).title);
        assertEquals("https://art.example/a.jpg",
                IcyLiveStreamEngine.parseIcyMetadata("A - B", " https://art.example/a.jpg ", false).artworkUrl);

        // The quoted value of the key is returned; an unclosed quote or a missing key gives an
        // empty string.
        assertEquals("A - B", IcyLiveStreamEngine.extractIcyField("StreamTitle='A - B';StreamUrl='';", "StreamTitle"));
        assertEquals("", IcyLiveStreamEngine.extractIcyField("StreamTitle='abc", "StreamTitle"));
        assertEquals("", IcyLiveStreamEngine.extractIcyField("StreamUrl='x';", "StreamTitle"));
    }

    /**
     * The listener records each released metadata object and each status text, and ignores network
     * changes.
     */
    private static IcyLiveStreamEngine.Listener recorder(List<IcyLiveStreamEngine.IcyMetadata> titles, List<String> states) {
        return new IcyLiveStreamEngine.Listener() {
            @Override public void onIcyMetadataSynced(IcyLiveStreamEngine.IcyMetadata metadata) { titles.add(metadata); }
            @Override public void onPlaybackStateChanged(boolean isPlaying, boolean isConnecting, String statusText) { states.add(statusText); }
            @Override public void onNetworkStateChanged(boolean hasConnection) {}
        };
    }

    @Test
    public void theProxyHandsThePlayerTheAudioWithoutMetadataBlocksAndReleasesTheirTitle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RobolectricHost.prepare(app);
        // This test is the player: it reads the loopback URL itself.
        List<String> playerUrls = new CopyOnWriteArrayList<>();
        // The provider runs when the shadow player receives its data source, so it records the URL
        // the engine gave the player; the very long duration suits a live stream.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            playerUrls.add(ReflectionHelpers.getField(source, "dataSource"));
            return new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, -1);
        });
        List<IcyLiveStreamEngine.IcyMetadata> titles = new CopyOnWriteArrayList<>();
        IcyLiveStreamEngine engine = new IcyLiveStreamEngine(app, recorder(titles, new CopyOnWriteArrayList<>()));
        try {
            engine.startPlayback();
            String onAir = RadioPlaybackServiceTest.onAirStreamTitle();
            byte[] heard;
            // Three metadata points of the stand-in (every 8192 bytes): the title, then empty blocks.
            try (InputStream in = new URL(playerUrls.get(0)).openStream()) {
                // Reading 100 bytes past three metadata points means the comparison covers audio
                // on both sides of every block.
                heard = in.readNBytes(3 * 8192 + 100);
            }
            byte[] loop = Files.readAllBytes(Paths.get(System.getProperty("normelia.standin.dir"), "loop.mp3"));
            // The bytes the player would hear equal the start of loop.mp3, so no metadata bytes
            // are left in the audio.
            assertArrayEquals(Arrays.copyOf(loop, heard.length), heard);

            RobolectricHost.run(300);
            // Only one title is released, because the blocks after the first one are empty.
            assertEquals(1, titles.size());
            assertEquals(onAir, titles.get(0).rawStreamTitle);
            // The released title is the parsed form of the raw on-air title.
            assertEquals(IcyLiveStreamEngine.parseIcyMetadata(onAir, "", false).title, titles.get(0).title);
        } finally {
            engine.release();
        }
    }

    @Test
    public void withThePrimaryDownTheFallbackPlaysAndAPlayerErrorReconnects() {
        Application app = RuntimeEnvironment.getApplication();
        RobolectricHost.prepare(app);
        List<IcyLiveStreamEngine.IcyMetadata> titles = new CopyOnWriteArrayList<>();
        List<String> states = new CopyOnWriteArrayList<>();
        IcyLiveStreamEngine engine = new IcyLiveStreamEngine(app, recorder(titles, states));
        // Set before startPlayback, so the engine meets the primary down, and cleared in finally
        // so later tests reach the primary again.
        System.setProperty("normelia.standin.primaryDown", "true");
        try {
            engine.startPlayback();
            RadioPlaybackServiceTest.runUntil(engine::isPlaying, 15000);
            RadioPlaybackServiceTest.runUntil(() -> !titles.isEmpty(), 3000);

            MediaPlayer player = ReflectionHelpers.getField(engine, "mediaPlayer");
            // A server-died error sent through the shadow's listener stops playback at once, as
            // the next assert checks.
            shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
            assertFalse(engine.isPlaying());
            RadioPlaybackServiceTest.runUntil(engine::isPlaying, 15000);
            RobolectricHost.run(200);
            // The status list keeps every text: one reconnect attempt reports its count and cause,
            // and the last text is back to on air.
            assertTrue(states.contains("RECONECTANDO (1) · STREAM-ERROR"));
            assertEquals("● EN VIVO · ON AIR", states.get(states.size() - 1));
        } finally {
            System.clearProperty("normelia.standin.primaryDown");
            engine.release();
        }
    }

    @Test
    public void aShortRebufferAfterLongPlaybackKeepsThePlayer() {
        Application app = RuntimeEnvironment.getApplication();
        RobolectricHost.prepare(app);
        List<String> states = new CopyOnWriteArrayList<>();
        IcyLiveStreamEngine engine = new IcyLiveStreamEngine(app, recorder(new CopyOnWriteArrayList<>(), states));
        try {
            engine.startPlayback();
            RadioPlaybackServiceTest.runUntil(engine::isPlaying, 15000);
            // As if the stream had played for 20 s since it connected; then the player rebuffers.
            long connectedAt = ReflectionHelpers.getField(engine, "connectStartedAtMs");
            // Moving connectStartedAtMs 20 s back makes the engine see a connection that has been
            // running for a long time.
            ReflectionHelpers.setField(engine, "connectStartedAtMs", connectedAt - 20000L);
            MediaPlayer player = ReflectionHelpers.getField(engine, "mediaPlayer");
            shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
            // Advancing the main looper clock by 5 s runs the scheduled checks that react to the
            // rebuffer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // a watchdog tick
            // The engine reports that it is stabilizing, and the player instance is unchanged, so
            // no new player was built.
            assertEquals("ESTABILIZANDO SEÑAL EN VIVO...", states.get(states.size() - 1));
            assertSame(player, ReflectionHelpers.getField(engine, "mediaPlayer"));
        } finally {
            engine.release();
        }
    }
}

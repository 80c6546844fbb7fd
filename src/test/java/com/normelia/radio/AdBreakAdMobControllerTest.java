package com.normelia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdBreakAdMobControllerTest {

    private final List<String> calls = new ArrayList<>();
    private final AdBreakAdMobController controller = new AdBreakAdMobController(
            Robolectric.buildActivity(Activity.class).setup().get(), new AdBreakAdMobController.Callback() {
                @Override public void onAdMobFilled() {
                    calls.add("filled");
                }

                @Override public void onAdMobFallbackToHouseAd(String reason) {
                    calls.add("house:" + reason);
                }
            });

    private static MonetizationRepository.AdMobConfig config(boolean enabled) {
        return new MonetizationRepository.AdMobConfig(enabled, true, 30, "pub-1", "", "", "app", "unit", "unit");
    }

    /** Runs the main looper until the SDK stand-in's start and any ad load have been delivered. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Moves the last ad request back in time, as if the refresh cooldown had passed. */
    private void cooldownPasses() {
        ReflectionHelpers.setField(controller, "lastRequestAtMs", System.currentTimeMillis() - 31_000L);
    }

    @Test
    public void theHouseAdCoversEveryBreakWithoutAFill() throws Exception {
        // A break that starts before the SDK is ready shows the house ad, then loads once it is.
        controller.onAdBreakEntered("ADBREAK_30000 - Pausa Comercial");
        assertEquals(Arrays.asList("house:loading"), calls);
        settle();
        assertEquals(Arrays.asList("house:loading", "filled"), calls);
        assertTrue(controller.isShowingFilledAd());

        // Switched off remotely in the middle of the break: back to the house ad.
        controller.onConfigUpdated(config(false));
        assertEquals("house:remote_disabled", calls.get(2));
        assertFalse(controller.isShowingFilledAd());
        assertEquals(View.GONE, controller.getContainerView().getVisibility());

        // The next break while disabled never asks for an ad.
        controller.onSongResumed();
        controller.onAdBreakEntered("SPONSOR SPOT - Taller");
        settle();
        assertEquals(Arrays.asList("house:loading", "filled", "house:remote_disabled", "house:disabled"), calls);
    }

    @Test
    public void aNewCreativeIsRequestedOnlyForAnotherSpotAfterTheCooldown() throws Exception {
        controller.onConfigUpdated(config(true)); // a 30 s cooldown
        settle();
        controller.onAdBreakEntered("spot A");
        settle();
        assertEquals(Arrays.asList("house:loading", "filled"), calls);

        // Another spot within the cooldown reuses the fill.
        calls.clear();
        controller.onSongResumed();
        controller.onAdBreakEntered("spot B");
        settle();
        assertEquals(Arrays.asList("filled"), calls);

        // The same spot after the cooldown still reuses it.
        calls.clear();
        cooldownPasses();
        controller.onSongResumed();
        controller.onAdBreakEntered("spot B");
        settle();
        assertEquals(Arrays.asList("filled"), calls);

        // Another spot after the cooldown gets a fresh creative as well.
        calls.clear();
        controller.onSongResumed();
        controller.onAdBreakEntered("spot C");
        settle();
        assertEquals(Arrays.asList("filled", "filled"), calls);

        // Re-enabled within the cooldown, a break that lost its ad keeps the house ad.
        calls.clear();
        controller.onConfigUpdated(config(false));
        controller.onConfigUpdated(config(true));
        settle();
        assertEquals(Arrays.asList("house:remote_disabled"), calls);
        assertFalse(controller.isShowingFilledAd());
    }

    @Test
    public void anAdBreakInTheStreamShowsAnAdAndTheSongAfterItBringsTheCoverBack() throws Exception {
        View screen = MainActivityTest.launch();
        RadioPlaybackService service = RadioPlaybackServiceTest.playFromScreen(screen);
        AdBreakAdMobController ads = MainActivityTest.field("adMobController");
        ImageView cover = MainActivityTest.field("albumArtView");
        assertTrue(MainActivityTest.waitFor(() -> MainActivityTest.field("cachedMonetization") != null && cover.isShown()));

        // The engine releases the titles the stream carries; a break and then the song on air.
        IcyLiveStreamEngine.Listener stream = RadioPlaybackServiceTest.streamTitles(service);
        stream.onIcyMetadataSynced(IcyLiveStreamEngine.parseIcyMetadata("ADBREAK_30000 - Pausa Comercial", "", true));
        assertFalse(cover.isShown());
        assertNotNull(MainActivityTest.find(screen, "Patrocinador Oficial · En Vivo"));
        assertTrue(MainActivityTest.waitFor(() -> ads.isShowingFilledAd() && ads.getContainerView().isShown()));

        IcyLiveStreamEngine.IcyMetadata song = IcyLiveStreamEngine.parseIcyMetadata(RadioPlaybackServiceTest.onAirStreamTitle(), "", true);
        stream.onIcyMetadataSynced(song);
        assertTrue(cover.isShown());
        assertFalse(ads.getContainerView().isShown());
        assertNotNull(MainActivityTest.find(screen, song.title));
    }
}

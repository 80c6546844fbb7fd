/*
 * Exercises CastDeviceController through the Cast framework and MediaRouter under Robolectric. The
 * first test goes through the whole screen: it starts playback, picks the receiver in the TV
 * dialog, checks the live MediaInfo that was sent, then stops casting from the same pill. The
 * second test builds the controller on a bare activity and checks which now-playing changes reload
 * the receiver. The third removes the Cast options provider from the manifest metadata and checks
 * the fallback dialog the pill then opens.
 */
package com.normelia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CastDeviceControllerTest {

    /**
     * The view of the most recently shown dialog, used to find the route entry or the stop button
     * by its text.
     */
    private static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void pickStandInReceiver(Application app) {
        // Selects each route that is not the default one, which picks the receiver without going
        // through the dialog.
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(app).getRoutes()) {
            if (!route.isDefault()) route.select();
        }
    }

    @Test
    public void pickingTheReceiverCastsTheLiveStreamAndEndingTheSessionBringsTheBadgeBack() {
        View screen = MainActivityTest.launch();
        RadioPlaybackService service = RadioPlaybackServiceTest.playFromScreen(screen);

        MainActivityTest.find(screen, "📺 TV").performClick();
        MainActivityTest.find(dialogView(), MediaRouter.STAND_IN_RECEIVER_NAME).performClick();
        // Gives the session start and the media load time to finish before the receiver's media is
        // read.
        RobolectricHost.run(500);

        RemoteMediaClient receiver = CastContext.getSharedInstance(RuntimeEnvironment.getApplication())
                .getSessionManager().getCurrentCastSession().getRemoteMediaClient();
        MediaInfo media = receiver.getMediaInfo();
        assertEquals(IcyLiveStreamEngine.PRIMARY_STREAM_URL, media.getContentId());
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, media.getStreamType());
        // Only the scheme of the first image URL is checked.
        assertTrue(media.getMetadata().getImages().get(0).getUrl().toString().startsWith("https://"));
        // The receiver has the track the screen shows (an ad break on air is not sent: wait it out).
        RadioPlaybackServiceTest.runUntil(() -> {
            MediaMetadata shown = receiver.getMediaInfo().getMetadata();
            // Both the title and the artist in the receiver's metadata must appear on the screen;
            // the wait lasts up to 40 s.
            return MainActivityTest.find(screen, shown.getString(MediaMetadata.KEY_TITLE)) != null
                    && MainActivityTest.find(screen, shown.getString(MediaMetadata.KEY_ARTIST)) != null;
        }, 40000);
        // Local playback is off once the cast has taken over: the service is neither playing nor
        // connecting.
        assertFalse(service.isPlaying() || service.isConnecting());
        assertTrue(RobolectricHost.shownTexts(screen).stream().anyMatch(t -> t.startsWith("📺 TRANSMITIENDO EN ")));

        // The pill now carries the receiver's name; tapping it opens the dialog that holds Stop
        // casting.
        MainActivityTest.find(screen, "📺 " + MediaRouter.STAND_IN_RECEIVER_NAME).performClick();
        MainActivityTest.find(dialogView(), "Stop casting").performClick();
        RobolectricHost.run(300);
        // Ending the session leaves local playback paused, with the prompt to press play.
        assertNotNull(MainActivityTest.find(screen, "PAUSADO · TOCA PLAY PARA ESCUCHAR EN VIVO"));
        assertNotNull(MainActivityTest.find(screen, "📺 TV"));
    }

    @Test
    public void whileCastingOnlyAChangedArtistTitleOrArtworkReloadsTheReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The state callback is ignored; the test reads the receiver's MediaInfo directly instead.
        CastDeviceController cast = new CastDeviceController(activity, (active, name) -> {});
        cast.onResume();
        // Now playing is set before a receiver is picked, so the first load already carries this
        // track and two images.
        cast.updateNowPlaying("Luz de Neón", "Señal Cósmica", "Órbita", "https://station.example/album-art/orbita.png");
        pickStandInReceiver(app);
        RemoteMediaClient receiver = CastContext.getSharedInstance(app).getSessionManager().getCurrentCastSession().getRemoteMediaClient();
        MediaInfo started = receiver.getMediaInfo();
        assertEquals("Luz de Neón", started.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals(2, started.getMetadata().getImages().size());

        // A new album alone is not sent; blank texts keep the last ones.
        cast.updateNowPlaying(" ", "Señal Cósmica", "Órbita (en vivo)", "https://station.example/album-art/orbita.png");
        // The same MediaInfo instance means no reload was sent to the receiver.
        assertSame(started, receiver.getMediaInfo());
        // No artwork falls back to the station logo, a change that reloads with that one image.
        cast.updateNowPlaying("Luz de Neón", "Señal Cósmica", null, null);
        MediaInfo reloaded = receiver.getMediaInfo();
        assertNotSame(started, reloaded);
        // The reload carries the album from the call before, even though this call passed null, so
        // the album change was kept while it was not sent alone.
        assertEquals("Órbita (en vivo)", reloaded.getMetadata().getString(MediaMetadata.KEY_ALBUM_TITLE));
        assertEquals(1, reloaded.getMetadata().getImages().size());

        // The session is ended from the framework side, and the controller must still notice it.
        CastContext.getSharedInstance(app).getSessionManager().endCurrentSession(true);
        assertFalse(cast.isCasting());
    }

    @Test
    public void withoutACastContextThePillOffersTheWirelessDisplayDialog() {
        Application app = RuntimeEnvironment.getApplication();
        // Without the options provider entry the Cast framework has no configuration for this
        // application, so the controller must work with no CastContext.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CastDeviceController cast = new CastDeviceController(activity, (active, name) -> {});
        cast.onResume();
        assertFalse(cast.isCasting());

        ((TextView) cast.getCastPillContainer().getChildAt(0)).performClick();
        // Tapping the pill's first child opens an alert dialog with two items; the second item
        // starts the system cast settings screen.
        AlertDialog fallback = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(fallback);
        assertEquals(2, shadowOf(fallback).getItems().length);
        shadowOf(fallback).clickOnItem(1);
        // The started intent is identified by its action alone.
        assertEquals("android.settings.CAST_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }
}

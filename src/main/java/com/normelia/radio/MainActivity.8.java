/*
 * Hosts the radio app's main screen. It holds the playback service binding and controllers for
 * ads, updates, casting, dialogs, the magazine and story cards, and passes lifecycle, permission
 * and activity-result callbacks on to whichever of them are non-null. Each forward checks for
 * null, so a controller that was never created is skipped. In onDestroy it clears pending handler
 * work, closes dialogs and controllers, detaches the playback listener, unbinds the service, and
 * only then shuts down both repositories.
 */
package com.normelia.radio;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    // Services / repositories
    private RadioPlaybackService playbackService;
    private StationApiRepository stationRepo;
    private MonetizationRepository monetizationRepo;
    private LiveScheduleController liveScheduleController;
    private AppUpdateHelper appUpdateHelper;
    private CastDeviceController castController;
    private AdBreakAdMobController adMobController;
    private JukeboxPopupDialog jukeboxPopup;
    private MusicProfileDialog musicProfileDialog;
    private MagazineViewController magazineController;
    private LiveStoryCardsController storyCardsController;

    /**
     * Bound to the main looper so posted work runs on the UI thread; every pending post is dropped
     * in onDestroy.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Tracks whether unbindService still needs calling, so teardown unbinds at most once.
     */
    private boolean playbackServiceBound = false;

    // Tab state
    private int activeTab = 0;

    // ---- small style helpers ----
    private android.graphics.drawable.GradientDrawable makeRoundedBg(int color, int radiusDp,
                                                                     int strokeDp, int strokeColor) {
        android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
        // Fill colour is always set; the stroke below is added only when strokeDp is positive, so
        // passing 0 gives a borderless shape.
        gd.setColor(color);
        gd.setCornerRadius(radiusDp);
        if (strokeDp > 0) gd.setStroke(strokeDp, strokeColor);
        return gd;
    }

    private LinearLayout.LayoutParams topMarginLp(int dp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(dp);
        return lp;
    }

    private LinearLayout.LayoutParams bottomMarginLp(int dp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(dp);
        return lp;
    }

    /**
     * Converts density-independent pixels to whole pixels for the current screen. For example, at
     * density 1.5, dp(3) gives 4.5, which rounds to 5.
     */
    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    // ---- lifecycle overrides that forward to controllers ----
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the result codes are passed on, not the permission names.
        if (jukeboxPopup != null) jukeboxPopup.onRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    public void onBackPressed() {
        // Back first returns to the first tab from any other tab. On that tab, if the stream is
        // playing or connecting, the task is sent to the background. Otherwise the default back
        // behaviour runs.
        if (activeTab != 0) { selectTab(0); }
        else if (playbackService != null && (playbackService.isPlaying() || playbackService.isConnecting())) {
            // Keep the stream alive in the background instead of finishing.
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adMobController != null) adMobController.onResume();
        if (appUpdateHelper != null) appUpdateHelper.onResume();
        if (castController != null) castController.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (appUpdateHelper != null) appUpdateHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        // Controllers pause before super.onPause, the reverse of onResume, where they resume after
        // super.
        if (adMobController != null) adMobController.onPause();
        if (castController != null) castController.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every queued callback and message, so nothing posted earlier runs
        // against a destroyed activity.
        mainHandler.removeCallbacksAndMessages(null);
        if (adMobController != null) adMobController.destroy();
        if (appUpdateHelper != null) appUpdateHelper.destroy();
        if (jukeboxPopup != null) jukeboxPopup.dismiss();
        if (magazineController != null) magazineController.dismissReader();
        if (musicProfileDialog != null) musicProfileDialog.dismiss();
        if (storyCardsController != null) storyCardsController.destroy();
        if (liveScheduleController != null) liveScheduleController.destroy();
        // The listener is removed before unbinding so the service holds no reference to this
        // activity.
        if (playbackService != null) playbackService.removeListener(playbackServiceListener);
        if (playbackServiceBound) {
            // Errors from unbinding are swallowed so the repository shutdowns and super.onDestroy
            // still run.
            try { unbindService(playbackServiceConnection); } catch (Exception ignored) {}
            playbackServiceBound = false;
        }
        // Repositories shut down last, after every controller that might use them has been
        // destroyed.
        if (monetizationRepo != null) monetizationRepo.shutdown();
        if (stationRepo != null) stationRepo.shutdown();
        super.onDestroy();
    }

    // ---- nested types ----
    private static final class PromoTickerItem {
        final String badge, text, url, sponsorId;
        /**
         * When true, tapping the item leads to the advertise tab instead of its url.
         */
        final boolean opensAdvertiseTab;
        PromoTickerItem(String badge, String text, String url,
                        String sponsorId, boolean opensAdvertiseTab) {
            this.badge = badge; this.text = text; this.url = url;
            this.sponsorId = sponsorId; this.opensAdvertiseTab = opensAdvertiseTab;
        }
    }
}

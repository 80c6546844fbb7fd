/*
 * Shows a Google Mobile Ads banner during an ad break inside a card view built by this class, and
 * otherwise tells the host through Callback to keep its own house ad. The constructor builds the
 * card (label badge above an ad slot frame) and starts SDK initialization on a daemon thread; when
 * the SDK reports ready, a break that is still waiting gets its load started on the main thread.
 * The host drives the lifecycle with onAdBreakEntered, onSongResumed, onResume, onPause,
 * onConfigUpdated and destroy, which all share the flags adBreakActive, hasFilledAd and
 * requestInFlight. Loads pass through maybeLoadAdForBreak, which checks readiness and the refresh
 * cooldown, into requestFreshCreative, whose listener updates the flags and fires the callbacks.
 */
package com.normelia.radio;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AdMob banner controller for the ad break screen.
 *
 * On each ad break it tries to show an AdMob banner inside its own container; whenever AdMob
 * is disabled, not ready, unfilled or fails, the callback tells the host to keep playing the
 * house ad instead. SDK and request failures are logged and never thrown to the caller.
 */
public final class AdBreakAdMobController {

    /** Official Google test ad unit id (Android banner). */
    public static final String OFFICIAL_GOOGLE_TEST_BANNER_UNIT_ID =
            "ca-app-pub-3940256099942544/6300978111";
    /**
     * Last choice in resolveUnitId, used only when the build is not debuggable, test mode is off
     * and the config gives no non-blank unit id.
     */
    private static final String PRODUCTION_BANNER_MR_UNIT_ID =
            "ca-app-pub-0000000000000000/0000000000";

    private static final String TAG = "VivaRockAdMob";

    /**
     * Implemented by the host; every AdMob outcome during a break is reported through one of these
     * two methods instead of through exceptions.
     */
    public interface Callback {
        /**
         * Fired when an AdMob banner was filled for the active ad break; the host can show
         * getContainerView() in place of the house ad.
         */
        void onAdMobFilled();

        /**
         * Fired when AdMob cannot be used during this ad break (disabled, still loading, no
         * fill, request error, etc.). The host keeps the house ad playing.
         *
         * @param reason short, log-safe reason string (not shown to users).
         */
        void onAdMobFallbackToHouseAd(String reason);
    }

    private final Activity activity;
    private final Callback callback;
    /**
     * Main-looper handler used to move the SDK init completion back onto the main thread before it
     * reads the flags and touches views.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Card handed to the host; it holds the badge and adSlotFrame and is hidden on creation, on
     * teardown and when a song resumes.
     */
    private final LinearLayout containerCard;
    /**
     * Holds at most one AdView; it is emptied before each new AdView is added.
     */
    private final FrameLayout adSlotFrame;
    /**
     * Null until the first request and after destroyAdViewInternal; rebuilt whenever the resolved
     * unit id differs from activeUnitId.
     */
    private AdView adView;

    /**
     * compareAndSet on this lets only the first initializeSdkAsync call start the init thread.
     */
    private final AtomicBoolean sdkInitStarted = new AtomicBoolean(false);
    /**
     * Volatile because it is written from the SDK completion callback and read on the main thread
     * in maybeLoadAdForBreak.
     */
    private volatile boolean sdkInitialized = false;

    /**
     * Starts from the default standby config; onConfigUpdated ignores null, so that path never
     * sets it to null.
     */
    private MonetizationRepository.AdMobConfig config = MonetizationRepository.AdMobConfig.defaultStandby();

    /**
     * Empty whenever there is no AdView, so any resolved id forces a rebuild in
     * requestFreshCreative.
     */
    private String activeUnitId = "";

    /**
     * True from onAdBreakEntered until onSongResumed or destroy; fallback callbacks from the
     * listener are only sent while it is true.
     */
    private boolean adBreakActive = false;
    private boolean hasFilledAd = false;
    /**
     * Set just before loadAd and cleared by either listener callback or a caught exception; every
     * load path checks it so requests never overlap.
     */
    private boolean requestInFlight = false;
    /**
     * Wall-clock time of the last loadAd call; 0 means no request yet, which lets the first load
     * skip the cooldown.
     */
    private long lastRequestAtMs = 0L;
    /** Last spot key, used to gate same-spot auto-refresh. */
    private String lastSpotKey = "";
    /** True for debuggable builds, which always use the test unit id. */
    private final boolean isDebuggableBuild;

    public AdBreakAdMobController(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
        ApplicationInfo info = activity.getApplicationInfo();
        // Debuggable state is read once here from the application flags and decides test unit use
        // in resolveUnitId.
        this.isDebuggableBuild = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        this.containerCard = new LinearLayout(activity);
        containerCard.setOrientation(LinearLayout.VERTICAL);
        containerCard.setGravity(Gravity.CENTER_HORIZONTAL);
        containerCard.setPadding(dp(12), dp(10), dp(12), dp(12));
        containerCard.setBackground(makeRoundedBg(Color.parseColor("#161523"), dp(18), dp(1),
                Color.parseColor("#334155")));
        // The card stays hidden here; the host decides when to show it after onAdMobFilled.
        containerCard.setVisibility(View.GONE);

        TextView badge = new TextView(activity);
        badge.setText(AppLang.t(activity, "PUBLICIDAD · PATROCINADO", "ADVERTISEMENT · SPONSORED"));
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        badge.setTypeface(Typeface.DEFAULT_BOLD);
        badge.setTextColor(Color.parseColor("#94A3B8"));
        badge.setPadding(dp(10), dp(3), dp(10), dp(3));
        // Stroke width 0 makes makeRoundedBg skip the outline, giving a plain filled pill.
        badge.setBackground(makeRoundedBg(Color.parseColor("#24243A"), dp(10), 0, 0));
        LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        badgeLp.bottomMargin = dp(8);
        containerCard.addView(badge, badgeLp);

        this.adSlotFrame = new FrameLayout(activity);
        LinearLayout.LayoutParams frameLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        frameLp.gravity = Gravity.CENTER_HORIZONTAL;
        containerCard.addView(adSlotFrame, frameLp);

        // Start SDK initialization on a background thread right away.
        initializeSdkAsync();
    }

    /** Returns the container view that wraps the rendered AdView. */
    public View getContainerView() {
        return containerCard;
    }

    /** True while an AdMob ad is filled for the active break and AdMob is enabled. */
    public boolean isShowingFilledAd() {
        // Requires a fill for the current break and an enabled config, so disabling AdMob remotely
        // makes this false at once even before teardown.
        return adBreakActive && hasFilledAd && config != null && config.enabled;
    }

    /** Applies a new AdMob configuration. */
    public void onConfigUpdated(MonetizationRepository.AdMobConfig newConfig) {
        // A null update keeps the previous config.
        if (newConfig == null) return;
        this.config = newConfig;
        if (!config.enabled) {
            hasFilledAd = false;
            requestInFlight = false;
            // Disabling destroys the AdView so no ad stays attached; the host is only told when a
            // break is running.
            destroyAdViewInternal();
            // Inside a break: tell the host to keep the house ad running.
            if (adBreakActive) {
                callback.onAdMobFallbackToHouseAd("remote_disabled");
            }
            return;
        }
        // Re-enabled during a break without a fill: try to load now.
        if (adBreakActive && !hasFilledAd && !requestInFlight) {
            // No new spot key arrives here, so the last one is reused; maybeLoadAdForBreak still
            // checks SDK readiness and the cooldown.
            maybeLoadAdForBreak(lastSpotKey);
        }
    }

    /**
     * Called when a new ad break starts.
     * @param spotKey currently active spot key (used only to gate same-spot refresh).
     */
    public void onAdBreakEntered(String spotKey) {
        adBreakActive = true;
        // Null becomes empty and whitespace is trimmed, so " a " and "a" count as the same spot.
        final String safeKey = spotKey == null ? "" : spotKey.trim();
        // Compared before lastSpotKey is overwritten; with the initial empty lastSpotKey, a first
        // break with a null or blank key counts as the same spot.
        final boolean sameSpot = safeKey.equals(lastSpotKey);
        lastSpotKey = safeKey;
        if (config == null || !config.enabled) {
            hasFilledAd = false;
            callback.onAdMobFallbackToHouseAd("disabled");
            return;
        }
        // Already have a fill: reuse it.
        if (hasFilledAd && adView != null) {
            // Resume failures are swallowed so the existing fill is still reported.
            try { adView.resume(); } catch (Exception ignored) {}
            callback.onAdMobFilled();
            // Refresh the creative for a different spot once the cooldown has passed.
            final long cooldownElapsedSec = (System.currentTimeMillis() - lastRequestAtMs) / 1000L;
            // Example: cooldown 60 s, last request 90 s ago, different spot gives 90 >= 60 and a
            // new creative is requested while the current one stays reported as filled, unless a
            // changed unit id replaces the AdView; the same spot never refreshes here.
            if (!sameSpot && cooldownElapsedSec >= config.adBreakRefreshCooldownSec && !requestInFlight) {
                requestFreshCreative(resolveUnitId());
            }
            return;
        }
        // No fill yet -> keep the house ad and load now.
        callback.onAdMobFallbackToHouseAd("loading");
        maybeLoadAdForBreak(safeKey);
    }

    /** Called when the song resumes: ends the break, hides the container and pauses the AdView. */
    public void onSongResumed() {
        // hasFilledAd is left set, so the next break can reuse the same AdView without a new
        // request.
        adBreakActive = false;
        containerCard.setVisibility(View.GONE);
        if (adView != null) {
            try { adView.pause(); } catch (Exception ignored) {}
        }
    }

    /** Called from the activity's onResume to resume a filled AdView during a break. */
    public void onResume() {
        if (adBreakActive && hasFilledAd && adView != null) {
            try { adView.resume(); } catch (Exception ignored) {}
        }
    }

    /** Called from the activity's onPause to pause the AdView. */
    public void onPause() {
        if (adView != null) {
            try { adView.pause(); } catch (Exception ignored) {}
        }
    }

    /** Hard release. Idempotent. */
    public void destroy() {
        // Repeated calls only clear already-cleared flags, since destroyAdViewInternal skips a
        // null adView.
        adBreakActive = false;
        hasFilledAd = false;
        requestInFlight = false;
        destroyAdViewInternal();
    }

    // ─── Internals ────────────────────────────────────────────────────────────

    private void initializeSdkAsync() {
        if (!sdkInitStarted.compareAndSet(false, true)) return;
        // Initialization runs off the main thread; Throwable is caught so a missing or failing SDK
        // only logs and the house ad remains in use.
        Thread initThread = new Thread(() -> {
            try {
                MobileAds.initialize(activity.getApplicationContext(), new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        sdkInitialized = true;
                        Log.i(TAG, "Google Mobile Ads SDK initialized (debug=" + isDebuggableBuild + ")");
                        // If a break is already waiting for the SDK, start the load.
                        mainHandler.post(() -> {
                            // Nothing is loaded once the activity is finishing or destroyed.
                            if (activity.isDestroyed() || activity.isFinishing()) return;
                            // Rechecks the flags on the main thread, since the break may have
                            // ended, been filled or started a request while the SDK was
                            // initializing.
                            if (adBreakActive && !hasFilledAd && !requestInFlight) {
                                maybeLoadAdForBreak(lastSpotKey);
                            }
                        });
                    }
                });
            } catch (Throwable t) {
                // SDK unavailable: the house ad stays in use.
                Log.w(TAG, "AdMob init skipped -> House Ad fallback active: " + t.getMessage());
            }
        }, "vivarock-admob-init");
        // Daemon thread, so it does not keep the process alive.
        initThread.setDaemon(true);
        initThread.start();
    }

    /**
     * Order: test unit for debuggable builds or test mode, then the trimmed config unit id, then
     * the production constant.
     */
    private String resolveUnitId() {
        // Debuggable builds and test mode always use Google's test unit.
        if (isDebuggableBuild || (config != null && config.testMode)) {
            return OFFICIAL_GOOGLE_TEST_BANNER_UNIT_ID;
        }
        if (config != null && config.androidAdBreakUnitId != null
                && !config.androidAdBreakUnitId.trim().isEmpty()) {
            return config.androidAdBreakUnitId.trim();
        }
        return PRODUCTION_BANNER_MR_UNIT_ID;
    }


    /** Loads a creative for the break when the SDK is ready, AdMob is enabled and the cooldown allows it. */
    private void maybeLoadAdForBreak(String spotKey) {
        // Returns silently while the SDK is not ready; the init completion callback retries for a
        // waiting break.
        if (!sdkInitialized || config == null || !config.enabled || requestInFlight) return;
        final long now = System.currentTimeMillis();
        final long sinceLastSec = (now - lastRequestAtMs) / 1000L;
        // Example: cooldown 30 s and last request 20 s ago gives 20 < 30, so nothing is loaded and
        // no callback fires, leaving the house ad reported earlier in place.
        if (lastRequestAtMs > 0 && sinceLastSec < config.adBreakRefreshCooldownSec) {
            // Cooldown not elapsed yet.
            return;
        }
        final String unitId = resolveUnitId();
        if (unitId.isEmpty()) {
            callback.onAdMobFallbackToHouseAd("no_unit_id");
            return;
        }
        requestFreshCreative(unitId);
    }

    /**
     * Builds (or rebuilds) the AdView and starts loading a fresh creative. Failures are caught
     * and routed to onAdMobFallbackToHouseAd.
     */
    private void requestFreshCreative(String unitId) {
        // No request and no callback while the activity is finishing or destroyed.
        if (activity.isDestroyed() || activity.isFinishing()) return;
        try {
            // Same unit id with an existing AdView skips the rebuild and only issues a new loadAd.
            if (adView == null || !unitId.equals(activeUnitId)) {
                destroyAdViewInternal();
                // A kept fill goes with its AdView, so the host shows the house ad until the new one loads.
                if (hasFilledAd && adBreakActive) callback.onAdMobFallbackToHouseAd("loading");
                hasFilledAd = false;
                AdView newAdView = new AdView(activity);
                newAdView.setAdUnitId(unitId);
                // Ad size is fixed when the AdView is built, so a width change only takes effect
                // on the next rebuild.
                newAdView.setAdSize(choosePolicySafeAdSize());
                newAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        if (activity.isDestroyed() || activity.isFinishing()) return;
                        requestInFlight = false;
                        hasFilledAd = true;
                        Log.i(TAG, "AdMob ad-break creative filled -> showing AdMob slot");
                        // A fill that arrives after the break ended or after AdMob was disabled is
                        // kept but not announced.
                        if (adBreakActive && config != null && config.enabled) {
                            callback.onAdMobFilled();
                        } else {
                            // Filled after the break ended: keep it hidden.
                            containerCard.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        if (activity.isDestroyed() || activity.isFinishing()) return;
                        requestInFlight = false;
                        hasFilledAd = false;
                        // Reason reads "code=" plus the SDK error code and message, or "no_fill"
                        // when the error object is null.
                        final String reason = adError != null
                                ? ("code=" + adError.getCode() + " " + adError.getMessage())
                                : "no_fill";
                        Log.i(TAG, "AdMob unfilled (" + reason + ") -> falling back to House Ad");
                        if (adBreakActive) {
                            callback.onAdMobFallbackToHouseAd(reason);
                        }
                    }
                });
                // Empties the slot so the new AdView is its only child.
                adSlotFrame.removeAllViews();
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER);
                adSlotFrame.addView(newAdView, lp);
                adView = newAdView;
                activeUnitId = unitId;
            }
            // Flag and timestamp are set before loadAd so the in-flight guard and cooldown cover
            // this request even if a callback arrives quickly.
            requestInFlight = true;
            lastRequestAtMs = System.currentTimeMillis();
            AdRequest req = new AdRequest.Builder().build();
            adView.loadAd(req);
        } catch (Throwable t) {
            requestInFlight = false;
            hasFilledAd = false;
            Log.w(TAG, "AdMob request error -> falling back to House Ad: " + t.getMessage());
            if (adBreakActive) {
                callback.onAdMobFallbackToHouseAd("exception");
            }
        }
    }

    /**
     * Prefers MEDIUM_RECTANGLE; falls back to BANNER on screens narrower than 324dp.
     */
    private AdSize choosePolicySafeAdSize() {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Example: 1080 px at density 3.0 is 360 dp, giving MEDIUM_RECTANGLE; 720 px at 2.5 is 288
        // dp, giving BANNER. Densities below 1 are treated as 1, which also avoids division by
        // zero.
        float widthDp = dm.widthPixels / Math.max(1f, dm.density);
        if (widthDp >= 324f) return AdSize.MEDIUM_RECTANGLE;
        return AdSize.BANNER;
    }

    private void destroyAdViewInternal() {
        if (adView != null) {
            try { adView.destroy(); } catch (Exception ignored) {}
            adView = null;
            // Clearing the id makes the next requestFreshCreative build a new AdView.
            activeUnitId = "";
        }
        adSlotFrame.removeAllViews();
        // Runs even without an AdView, so the slot is empty and the card hidden after every call.
        containerCard.setVisibility(View.GONE);
    }

    // ─── Visual helpers ───────────────────────────────────────────────────────

    private GradientDrawable makeRoundedBg(int color, int radiusPx, int strokeWidthPx, int strokeColor) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radiusPx);
        // Outline is added only for a positive width.
        if (strokeWidthPx > 0) d.setStroke(strokeWidthPx, strokeColor);
        return d;
    }

    private int dp(int value) {
        // Example: at density 2.0, dp(12) gives 24 px; Math.round turns fractional results into
        // whole pixels.
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics()));
    }
}

/*
 * Builds the radio player screen entirely in code and wires it to a bound RadioPlaybackService.
 * onCreate creates the repositories and feature controllers, binds the service, and stacks the
 * root column: ribbon, update banner, tab content, promo strip, ad host and bottom nav. It then
 * starts the self-reposting handler tasks. Playback events reach the UI through
 * playbackServiceListener, which also records ICY transition timing that the progress code reads
 * later. Each periodic runnable and the cast callback check isDestroyed/isFinishing first, so no
 * view is touched after the activity ends.
 */
package com.normelia.radio;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MainActivity extends AppCompatActivity {

    // ── TAB constants ─────────────────────────────────────────────────────────
    private static final int TAB_LIVE      = 0;
    /**
     * Tab indices kept in activeTab; the promo rotation only advances while activeTab equals
     * TAB_LIVE.
     */
    private static final int TAB_MAGAZINE  = 1;
    private static final int TAB_SPONSORS  = 2;
    private static final int TAB_ADVERTISE = 3;

    /**
     * Request code for the notification permission request; it has to stay distinct from any other
     * request code this activity uses.
     */
    private static final int REQ_POST_NOTIFICATIONS = 4091;
    /**
     * Handler intervals: promo rotation every 10 s, now-playing poll every 5 s, progress tick
     * every 1 s, and spectrum frames every 34 ms, about 29 frames per second (1000 / 34 ≈ 29.4).
     */
    private static final long PROMO_ROTATE_MS = 10000L;
    private static final long NOW_PLAYING_POLL_MS = 5000L;
    private static final long PROGRESS_TICK_MS = 1000L;
    private static final long SPECTRUM_TICK_MS = 34L;

    // ── Palette ───────────────────────────────────────────────────────────────
    private static final int COLOR_BG = Color.parseColor("#0A0A0F");
    /**
     * Color.parseColor with a #RRGGBB string yields a fully opaque color, so every palette entry
     * has alpha 0xFF; they are parsed once when the class loads.
     */
    private static final int COLOR_SURFACE = Color.parseColor("#13131F");
    private static final int COLOR_CARD = Color.parseColor("#1A1A2B");
    private static final int COLOR_BORDER = Color.parseColor("#2A2A40");
    private static final int COLOR_CRIMSON = Color.parseColor("#FF1E56");
    private static final int COLOR_GREEN = Color.parseColor("#10B981");
    private static final int COLOR_TEXT = Color.parseColor("#F8FAFC");

    // ── State ─────────────────────────────────────────────────────────────────
    private int activeTab = TAB_LIVE;
    private String sponsorQuery = "";

    // ── Root ──────────────────────────────────────────────────────────────────
    private LinearLayout rootLayout;

    // ── Player workspace ──────────────────────────────────────────────────────
    private ScrollView livePlayerScroll;
    // ── Presented ribbon ──────────────────────────────────────────────────────
    private LinearLayout presentedRibbon;
    private TextView presentedBadgeView, presentedTitleView;
    // ── Magazine view ─────────────────────────────────────────────────────────
    private ScrollView magazineScroll;
    private MagazineViewController magazineController;
    private LiveScheduleController liveScheduleController;
    private SpectrumAnalyzerView spectrumAnalyzerView;
    private CastDeviceController castController;
    private AdBreakAdMobController adMobController;
    private AppUpdateHelper appUpdateHelper;
    /**
     * Stays null until onServiceConnected and becomes null again on disconnect, so every use below
     * checks it first.
     */
    private RadioPlaybackService playbackService;
    private boolean playbackServiceBound = false;
    /**
     * When this is true at connect time, onServiceConnected clears it and starts playback exactly
     * once.
     */
    private boolean pendingAutoPlayAfterBind = false;
    /**
     * Last metadata pushed by the service; while it is null, telemetry falls back to kind "song"
     * and an empty title.
     */
    private IcyLiveStreamEngine.IcyMetadata activeIcyMetadata;
    private final RadioPlaybackService.ServiceListener playbackServiceListener = new RadioPlaybackService.ServiceListener() {
        @Override
        public void onPlaybackStateChanged(boolean isPlaying, boolean isConnecting, String statusLabel) {
            // Callbacks can arrive while the activity is finishing; returning early keeps views
            // from being updated after teardown.
            if (isDestroyed() || isFinishing()) return;
            bindPlaybackUi(isPlaying, isConnecting, statusLabel);

            // Report startup latency to the backend telemetry once per new playback start
            if (isPlaying && playbackService != null && stationRepo != null) {
                long startupMs = playbackService.getLastStartupMs();
                if (startupMs > 0 && startupMs != lastReportedStartupMs) {
                    lastReportedStartupMs = startupMs;
                    // Dividing by 1000.0 keeps the fraction, so 3200 ms of buffered audio becomes
                    // 3.2 s.
                    double initialBufferSec = playbackService.getBufferedAheadMs() / 1000.0;
                    String meta = activeIcyMetadata != null ? activeIcyMetadata.assetKind : "song";
                    String title = activeIcyMetadata != null ? activeIcyMetadata.rawStreamTitle : "";
                    stationRepo.postSyncTelemetryAsync("android", meta, title, initialBufferSec, 0.0, startupMs);
                }
            }
        }

        @Override
        public void onIcyMetadataSynced(IcyLiveStreamEngine.IcyMetadata metadata, long transitionEpochMs, String synchronizedRawStreamTitle) {
            if (isDestroyed() || isFinishing()) return;
            activeIcyMetadata = metadata;
            // On a mid-stream transition the progress clock is re-anchored: elapsed resets to 0
            // and its timestamp becomes the transition time. If transitionEpochMs is 0 or
            // negative, the current wall-clock time is used instead.
            if (metadata != null && metadata.isMidStreamTransition) {
                activeIcyTransitionAtMs = transitionEpochMs > 0L ? transitionEpochMs : System.currentTimeMillis();
                // The synchronized title is preferred; the metadata's raw title is the fallback
                // when none was supplied.
                lastAnchoredIcyRawTitle = synchronizedRawStreamTitle != null ? synchronizedRawStreamTitle : metadata.rawStreamTitle;
                trackedElapsedSec = 0.0;
                trackedElapsedUpdatedAtMs = activeIcyTransitionAtMs;
            } else {
                // A value of 0 marks that no transition anchor is active; the tracked elapsed time
                // is left unchanged in this branch.
                activeIcyTransitionAtMs = 0L;
                lastAnchoredIcyRawTitle = metadata != null ? metadata.rawStreamTitle : "";
            }
            applySynchronizedNowPlaying();
        }

        @Override
        public void onNetworkStateChanged(boolean isConnected) {
            // The network callback can fire before the live player views are built, hence the null
            // check; the badge is visible only while disconnected.
            if (isDestroyed() || isFinishing() || networkBadge == null) return;
            networkBadge.setVisibility(isConnected ? View.GONE : View.VISIBLE);
        }
    };

    private final ServiceConnection playbackServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The instanceof test rejects a null binder or a binder of another type, leaving
            // playbackService null.
            if (binder instanceof RadioPlaybackService.LocalBinder) {
                playbackService = ((RadioPlaybackService.LocalBinder) binder).getService();
                playbackServiceBound = true;
                // The listener is registered only after a service reference exists, so callbacks
                // never fire before playbackService is set.
                playbackService.addListener(playbackServiceListener);
                if (pendingAutoPlayAfterBind) {
                    pendingAutoPlayAfterBind = false;
                    playbackService.startPlayback();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes the null checks elsewhere skip service calls until a
            // new connection arrives.
            playbackServiceBound = false;
            playbackService = null;
        }
    };
    private FrameLayout adMobBannerHost;

    // ── Promo strip ───────────────────────────────────────────────────────────
    private LinearLayout promoStrip;
    private TextView promoBadgeView, promoTextView;

    // ── Bottom nav ────────────────────────────────────────────────────────────
    private LinearLayout bottomNavBar;
    private TextView quickNavPlayBtn;
    private TextView[] tabButtons;
    private TextView langToggleBtn;

    // ── Brand bar ─────────────────────────────────────────────────────────────
    private LinearLayout brandBar;
    private ImageView brandWordmarkView;
    private TextView brandSubtitleView;

    // ── Services ─────────────────────────────────────────────────────────────
    private StationApiRepository stationRepo;
    private MonetizationRepository monetizationRepo;

    // ── Monetization runtime ──────────────────────────────────────────────────
    private MonetizationRepository.MonetizationData cachedMonetization;
    private MonetizationRepository.SponsorItem currentHouseAd;
    /**
     * The AdMob callbacks return without touching any view while this is false.
     */
    private boolean isAdModeActive = false;
    private int houseAdRotationIndex = 0;

    // House ad card
    private LinearLayout houseAdCard;
    private TextView houseAdBadgeView;
    private TextView houseAdNameView;
    private TextView houseAdHeadlineView;
    private TextView houseAdCopyView;
    private Button houseAdCtaBtn;

    // === LAYOUT CONTAINERS ===
    private LinearLayout heroTopRow;
    private LinearLayout leftMediaPane;
    private LinearLayout rightControlPane;
    private LinearLayout ctrlCard;
    private LinearLayout nowPlayingMetaCard;
    private LinearLayout companionCard;
    private LinearLayout livePlayerCol;
    private LinearLayout playerWorkspace;
    private LinearLayout advertiseCol;
    private LinearLayout sponsorsCol;
    private LinearLayout quickActionsRow;

    // Companion card tabs
    private TextView companionTabStoryBtn;
    private TextView companionTabScheduleBtn;

    // === STORY TAB FALLBACK ===
    private LinearLayout storyTabFallbackBox;
    private TextView storyTabFallbackText;
    private TextView storyTabFallbackBtn;

    // Stream metadata views
    private TextView liveStatusBadge;
    private TextView networkBadge;
    private TextView songTitleView;
    private TextView songArtistView;
    private TextView songSubcatView;
    private ImageView albumArtView;

    // Coming up
    private TextView upNextView;

    // Dedications
    private TextView dedicationsLivePillView;
    private LinearLayout dedicationsListContainer;
    private TextView dedicationsHeadingView;
    private TextView dedicationsSendBtn;

    private StationApiRepository.TrackSnapshot currentLiveProfileTrack;
    private LinearLayout dedicationsCard;

    // Pandora history
    private LinearLayout pandoraCoverNavRow;

    // Catalog
    private EditText sponsorSearchInput;
    private TextView sponsorsHeadingView;
    private TextView sponsorsLangBtn;
    private TextView sponsorsRefreshBtn;

    private LinearLayout sponsorsListContainer;
    private ScrollView sponsorsScroll;
    private LinearLayout advertiseListContainer;
    private ScrollView advertiseScroll;
    private TextView advertiseHeadingView;
    private TextView advertiseSubView;
    private TextView advertiseLangBtn;

    // Progress
    private LinearLayout progressBlock;
    private ProgressBar trackProgressBar;
    private TextView trackTimeElapsedView;
    private TextView trackTimeRemainingView;

    // Buttons
    private Button playPauseBtn;
    private Button jukeboxBtn;
    private Button revistaShortcutBtn;

    // Pandora 3D interactive buttons
    private TextView pandoraCoverPrevBtn;
    private TextView pandoraCoverNextBtn;
    private TextView pandoraBackLiveBtn;
    private TextView pandoraCoverStatusView;

    private JukeboxPopupDialog jukeboxPopup;

    // Latest now-playing payload from the station server
    private StationApiRepository.NowPlayingPayload latestServerNowPlaying;
    /**
     * The -1 sentinel guarantees that the first positive startup time always differs and gets
     * reported.
     */
    private long lastReportedStartupMs = -1L;

    /**
     * Bound to the main looper, so every runnable posted here runs on the UI thread; the periodic
     * tasks re-post themselves through it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String lastAnchoredIcyRawTitle = "";
    /**
     * Wall-clock time (epoch ms) of the last mid-stream ICY transition, or 0 when no transition is
     * anchored.
     */
    private long activeIcyTransitionAtMs = 0L;
    private String currentArtworkUrl = "";
    private double trackedDurationSec = 0.0;
    private double trackedElapsedSec = 0.0;
    /**
     * Time at which trackedElapsedSec was last set, which lets the elapsed position be read
     * against the current time.
     */
    private long trackedElapsedUpdatedAtMs = 0L;
    private boolean companionShowingSchedule = false;

    private String lastDedicationsSig = "";
    private String lastRecentCoversSig = "";

    // Safe-area insets captured from the window insets listener
    private int insetLeftPx = 0;
    private int insetTopPx = 0;
    private int insetRightPx = 0;
    private int insetBottomPx = 0;

    // Tracks the current device orientation
    private boolean isLandscapeMode = false;

    // Player / handler state
    private boolean lastIsPlayingState = false;
    private boolean lastIsConnectingState = false;

    /**
     * A single 24-band buffer reused on every spectrum tick, so no array is allocated per frame.
     */
    private final float[] spectrumScratchBands = new float[SpectrumAnalyzerView.BAND_COUNT];

    private int pandoraCoverIndex = 0;

    // Rotating promo ticker
    private static final class PromoTickerItem {
        final String badge;
        final String text;
        final String url;
        final String sponsorId;
        final boolean opensAdvertiseTab;

        PromoTickerItem(String badge, String text, String url, String sponsorId,
                        boolean opensAdvertiseTab) {
            this.badge = badge;
            this.text = text;
            this.url = url;
            this.sponsorId = sponsorId;
            this.opensAdvertiseTab = opensAdvertiseTab;
        }
    }
    private final List<PromoTickerItem> tickerItems = new ArrayList<>();

    private int tickerIndex = 0;
    /**
     * Advances the ticker only on the live tab when items exist, wrapping with modulo: with 3
     * items, index 2 moves to 0. It re-posts even when nothing changed, so rotation resumes on
     * return to the live tab. The finishing guard ends the chain.
     */
    private final Runnable rotatePromoRunnable = new Runnable() {
        @Override public void run() {
            if (isDestroyed() || isFinishing()) return;
            if (!tickerItems.isEmpty() && activeTab == TAB_LIVE) {
                tickerIndex = (tickerIndex + 1) % tickerItems.size();
                bindCurrentTicker();
            }
            mainHandler.postDelayed(this, PROMO_ROTATE_MS);
        }
    };

    /**
     * The first run comes 5 s after onCreate, which calls refreshServerNowPlaying directly to
     * cover startup.
     */
    private final Runnable nowPlayingPollRunnable = new Runnable() {
        @Override public void run() {
            if (isDestroyed() || isFinishing()) return;
            refreshServerNowPlaying();
            mainHandler.postDelayed(this, NOW_PLAYING_POLL_MS);
        }
    };

    private final Runnable progressTickRunnable = new Runnable() {
        @Override public void run() {
            if (isDestroyed() || isFinishing()) return;
            updateSmoothProgressUi();
            mainHandler.postDelayed(this, PROGRESS_TICK_MS);
        }
    };

    /**
     * Short-circuit evaluation calls getCurrentSpectrumBands only while playing, and isPlaying is
     * true only when the service is non-null. When the service returns false, null is passed
     * together with isPlaying, so the view draws without real band data.
     */
    private final Runnable spectrumTickRunnable = new Runnable() {
        @Override
        public void run() {
            if (isDestroyed() || isFinishing()) return;

            if (spectrumAnalyzerView != null) {
                boolean isPlaying = playbackService != null && playbackService.isPlaying();
                boolean atRealFrequencies = isPlaying && playbackService.getCurrentSpectrumBands(spectrumScratchBands);
                spectrumAnalyzerView.updateSpectrum(atRealFrequencies ? spectrumScratchBands : null, isPlaying);
            }
            mainHandler.postDelayed(this, SPECTRUM_TICK_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The repositories are created first because the controllers below take stationRepo as a
        // constructor argument.
        monetizationRepo = new MonetizationRepository();
        AppLang.initUserAgent(this);
        stationRepo = new StationApiRepository();
        AnalyticsTracker.track(this, "app_open");

        // The jukebox pauses the live stream while recording and resumes it afterwards
        jukeboxPopup = new JukeboxPopupDialog(this, stationRepo, new JukeboxPopupDialog.StreamDuckCallback() {
            @Override
            public boolean pauseStreamForRecording() {
                if (playbackService != null && playbackService.isPlaying()) {
                    playbackService.pausePlayback();
                    return true;
                }
                return false;
            }

            @Override
            public void resumeStreamAfterRecording() {
                if (playbackService != null && !playbackService.isPlaying()) {
                    triggerPlaybackStart();
                }
            }
        });
        // The magazine and music profile screens both open the shared jukebox popup with their
        // request.
        magazineController = new MagazineViewController(this, stationRepo, request -> jukeboxPopup.show(request));
        magazineController.setLanguageToggleListener(() -> toggleAppLanguage());
        musicProfileDialog = new MusicProfileDialog(this, stationRepo, request -> jukeboxPopup.show(request));
        storyCardsController = new LiveStoryCardsController(this, this::toggleAppLanguage);
        storyCardsController.setEmbeddedMode(true);
        // When the story cards' availability changes, the companion card tabs are re-synced.
        storyCardsController.setOnAvailabilityChanged(this::syncCompanionCardUi);
        liveScheduleController = new LiveScheduleController(this, (previousShow, currentShow) -> updateLiveShowSublineUi());

        // The cast callback is re-posted to the main handler, so view updates happen on the UI
        // thread whichever thread invokes it.
        castController = new CastDeviceController(this, (isCasting, deviceName) -> mainHandler.post(() -> {
            if (isDestroyed() || isFinishing()) return;
            if (isCasting) {
                // Local playback stops while the stream is sent to the cast device
                if (playbackService != null && (playbackService.isPlaying() || playbackService.isConnecting())) {
                    playbackService.pausePlayback();
                }
                if (liveStatusBadge != null) {
                    // A blank or null device name falls back to "Smart TV". Uppercasing uses
                    // Locale.ROOT, so " Living Room " becomes "LIVING ROOM" regardless of the
                    // device language.
                    String target = deviceName != null && !deviceName.trim().isEmpty() ? deviceName.trim() : "Smart TV";
                    liveStatusBadge.setText("\ud83d\udcfa " + AppLang.t(this, "TRANSMITIENDO EN ", "CASTING TO ")
                            + target.toUpperCase(Locale.ROOT));
                    liveStatusBadge.setTextColor(Color.parseColor("#2DD4BF"));
                }
                applySynchronizedNowPlaying();
                return;
            }
            // When casting ends, the badge is rebuilt from the last known play/connect state. If
            // the service is not bound, the bilingual ready label is used.
            bindPlaybackUi(lastIsPlayingState, lastIsConnectingState,
                    playbackService != null ? playbackService.getLastStatusLabel()
                            : AppLang.t(this, "LISTO \u00b7 TOCA PLAY PARA ESCUCHAR EN VIVO",
                            "READY \u00b7 TAP PLAY TO LISTEN LIVE"));
        }));

        adMobController = new AdBreakAdMobController(this, new AdBreakAdMobController.Callback() {
            @Override
            public void onAdMobFilled() {
                // The filled and fallback callbacks are mirror images: both hide the album art and
                // refresh the cover state, then show exactly one of the AdMob container or the
                // house ad card.
                if (isDestroyed() || isFinishing() || !isAdModeActive) return;
                albumArtView.setVisibility(View.GONE);
                renderPandoraHeroCoverState();
                houseAdCard.setVisibility(View.GONE);
                adMobController.getContainerView().setVisibility(View.VISIBLE);
                songSubcatView.setText(AppLang.t(MainActivity.this,
                        "Publicidad \u00b7 La barra avanza hacia la siguiente canci\u00f3n",
                        "Advertisement \u00b7 Progress advances to next song"));
            }

            @Override
            public void onAdMobFallbackToHouseAd(String reason) {
                if (isDestroyed() || isFinishing() || !isAdModeActive) return;
                albumArtView.setVisibility(View.GONE);
                renderPandoraHeroCoverState();
                adMobController.getContainerView().setVisibility(View.GONE);
                houseAdCard.setVisibility(View.VISIBLE);
                songSubcatView.setText(AppLang.t(MainActivity.this,
                        "Anuncio de la casa \u00b7 La barra avanza hacia la siguiente canci\u00f3n",
                        "Station Promo \u00b7 Progress advances to next song"));
            }
        });

        // BIND_AUTO_CREATE creates the service if needed, but the connection arrives
        // asynchronously, so playbackService is still null for the rest of onCreate.
        bindService(new Intent(this, RadioPlaybackService.class), playbackServiceConnection, Context.BIND_AUTO_CREATE);

        // Edge-to-edge: the root layout applies the system bar insets itself
        Window window = getWindow();
        // On API 30 and above the window draws behind the system bars, and the insets listener
        // below pads the content instead.
        if (window != null && Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false);
            window.setNavigationBarContrastEnforced(false);
        }

        LinearLayout root = new LinearLayout(this);
        rootLayout = root;
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(COLOR_BG);
        if (Build.VERSION.SDK_INT >= 30) {
            // System bars, display cutout and tappable elements are combined. The bottom inset
            // takes the larger of the bars and the keyboard: with a 48 px bar and a 900 px
            // keyboard it becomes 900. Returning CONSUMED keeps child views from applying the same
            // insets again.
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.tappableElement());
                Insets ime = insets.getInsets(WindowInsets.Type.ime());
                insetLeftPx = bars.left;
                insetTopPx = bars.top;
                insetRightPx = bars.right;
                insetBottomPx = Math.max(bars.bottom, ime.bottom);
                applySystemBarInsets();
                return WindowInsets.CONSUMED;
            });
        } else {
            // Below API 30 the platform's fitsSystemWindows padding is used instead of the manual
            // insets.
            root.setFitsSystemWindows(true);
        }

        presentedRibbon = buildPresentedRibbon();
        presentedRibbon.setVisibility(View.GONE);
        // Vertical order from top: ribbon, update banner, tab content, promo strip, AdMob banner
        // host, bottom nav.
        root.addView(presentedRibbon, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        appUpdateHelper = new AppUpdateHelper(this);
        root.addView(appUpdateHelper.getBannerView(), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        appUpdateHelper.checkForUpdates();

        // Tab content: all tab views are stacked and toggled by visibility
        FrameLayout content = new FrameLayout(this);
        // All four tab views share one FrameLayout. Only the live player starts visible and the
        // others start GONE until selectTab switches them.
        content.setBackgroundColor(COLOR_BG);
        livePlayerScroll = buildNativeLivePlayerView();
        content.addView(livePlayerScroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        magazineScroll = magazineController.buildView();
        magazineScroll.setVisibility(View.GONE);
        content.addView(magazineScroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        sponsorsScroll = buildSponsorsOverlay();
        sponsorsScroll.setVisibility(View.GONE);
        content.addView(sponsorsScroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        advertiseScroll = buildAdvertiseOverlay();
        advertiseScroll.setVisibility(View.GONE);
        content.addView(advertiseScroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A height of 0 with weight 1 makes the tab content take all the space left between the
        // fixed-height bars above and below it.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));

        promoStrip = buildPromoStrip();
        promoStrip.setVisibility(View.GONE);
        root.addView(promoStrip, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        adMobBannerHost = new FrameLayout(this);
        adMobBannerHost.setBackgroundColor(COLOR_SURFACE);
        adMobBannerHost.setVisibility(View.GONE);
        root.addView(adMobBannerHost, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        bottomNavBar = buildBottomNav();
        root.addView(bottomNavBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // setContentView runs before the insets request below, so that request reaches an attached
        // view hierarchy.
        setContentView(root);

        if (window != null && Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController insetsController = window.getInsetsController();
            if (insetsController != null) {
                // Clear light status/navigation bar appearance so bar icons stay light on the dark UI
                insetsController.setSystemBarsAppearance(0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
            // Asks for a fresh insets pass so the listener fills the inset fields and pads the
            // layout at least once.
            root.requestApplyInsets();
        }

        // Orientation, tab, language and the initial idle label are applied only after every view
        // exists, because each of these calls writes into the fields built above.
        applyOrientationLayout(isCurrentlyLandscape());
        selectTab(TAB_LIVE);
        applyLanguageUi();
        bindPlaybackUi(false, false,
                AppLang.t(this, "LISTO \u00b7 TOCA PLAY PARA ESCUCHAR EN VIVO", "READY \u00b7 TAP PLAY TO LISTEN LIVE"));
        loadMonetizationData();
        magazineController.loadEdition();
        // Polls once immediately, because the periodic poll starts 5 s later; the promo rotation
        // likewise first advances after 10 s.
        refreshServerNowPlaying();
        if (liveScheduleController != null) {
            liveScheduleController.startPolling();
        }
        mainHandler.postDelayed(rotatePromoRunnable, PROMO_ROTATE_MS);
        mainHandler.postDelayed(nowPlayingPollRunnable, NOW_PLAYING_POLL_MS);
        mainHandler.postDelayed(progressTickRunnable, PROGRESS_TICK_MS);
    }

    /*
     * Builds the live radio player screen entirely in code and keeps a reference to each view that
     * later updates need. buildNativeLivePlayerView stacks five sections in one vertical column inside
     * a ScrollView: the brand header, the player workspace (house-ad card, ad container, cover art
     * with track metadata, cover navigation row and up-next line), the quick-action buttons, the
     * tabbed companion card and the dedications card. The cover art's gesture listener reads the
     * shared fields isAdModeActive, pandoraCoverItems and musicProfileDialog at touch time, so they
     * can change after the layout is built. adMobController must be assigned before the build runs,
     * while the cast, story-card and schedule controllers are optional and only add their views when
     * non-null.
     */

    /**
     * While this is null, single taps on the cover art are consumed and do nothing.
     */
    private MusicProfileDialog musicProfileDialog;
    /**
     * Optional: its card view is placed under the companion tab row only if this is non-null at
     * build time.
     */
    private LiveStoryCardsController storyCardsController;
    /**
     * Final list shared with the fling handler, which needs at least two entries before a swipe
     * can change covers.
     */
    private final List<StationApiRepository.TrackSnapshot> pandoraCoverItems = new ArrayList<StationApiRepository.TrackSnapshot>();

    /**
     * Returns the root view, a ScrollView whose only child is livePlayerCol; it also assigns every
     * view field used here, so it must run before anything that touches those fields.
     */
    private ScrollView buildNativeLivePlayerView() {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(COLOR_BG);
        // With fillViewport set, the column is stretched to the full screen height when its
        // content is shorter than the screen.
        scrollView.setFillViewport(true);

        livePlayerCol = new LinearLayout(this);
        livePlayerCol.setOrientation(LinearLayout.VERTICAL);
        livePlayerCol.setPadding(dp(12), dp(6), dp(12), dp(10));

        // Brand header
        brandBar = new LinearLayout(this);
        brandBar.setOrientation(LinearLayout.VERTICAL);
        brandBar.setPadding(dp(10), dp(6), dp(10), dp(5));
        // makeRoundedBg is called here with a fill, a corner radius, a stroke width and a stroke
        // color; calls elsewhere pass 0, 0 for a card with no border.
        brandBar.setBackground(makeRoundedBg(Color.parseColor("#160C18"), dp(13), dp(1), Color.parseColor("#3B1D34")));

        brandWordmarkView = new ImageView(this);
        brandWordmarkView.setImageResource(R.drawable.vivarock_wordmark);
        // FIT_XY with adjustViewBounds off stretches the wordmark to exactly the full header width
        // by 36dp, ignoring the image's own aspect ratio.
        brandWordmarkView.setScaleType(ImageView.ScaleType.FIT_XY);
        brandWordmarkView.setAdjustViewBounds(false);
        brandWordmarkView.setContentDescription("Viva Rock Radio");
        brandBar.addView(brandWordmarkView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(36)
        ));

        View brandDivider = new View(this);
        // In ARGB form this is white with alpha 0x18 out of 0xFF, giving a faint hairline between
        // the wordmark and the status row.
        brandDivider.setBackgroundColor(Color.parseColor("#18FFFFFF"));
        LinearLayout.LayoutParams brandDividerLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(1)
        );
        brandDividerLp.topMargin = dp(4);
        brandDividerLp.bottomMargin = dp(4);
        brandBar.addView(brandDivider, brandDividerLp);

        LinearLayout brandStatusRow = new LinearLayout(this);
        brandStatusRow.setOrientation(LinearLayout.HORIZONTAL);
        brandStatusRow.setGravity(Gravity.CENTER_VERTICAL);

        brandSubtitleView = new TextView(this);
        brandSubtitleView.setText("● ¡Yo Soy Viva Rock! · Programación En Vivo 24/7 ▾");
        brandSubtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f);
        brandSubtitleView.setTypeface(Typeface.DEFAULT_BOLD);
        brandSubtitleView.setTextColor(COLOR_AMBER);
        brandSubtitleView.setMaxLines(1);
        brandSubtitleView.setEllipsize(TextUtils.TruncateAt.END);
        brandSubtitleView.setPadding(0, dp(2), dp(6), dp(2));
        // The same true argument that the schedule tab and the fallback button pass to
        // setCompanionTab.
        brandSubtitleView.setOnClickListener(v -> setCompanionTab(true));
        // Zero width with weight 1 gives the subtitle all of the row's space left over after the
        // badge and pills, pushing them to the right edge; any text that does not fit is
        // ellipsized at the end.
        brandStatusRow.addView(brandSubtitleView, new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
        ));

        networkBadge = new TextView(this);
        networkBadge.setText(AppLang.t(this, "SIN RED", "OFFLINE"));
        networkBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.5f);
        networkBadge.setTypeface(Typeface.DEFAULT_BOLD);
        networkBadge.setTextColor(COLOR_BG);
        networkBadge.setPadding(dp(7), dp(3), dp(7), dp(3));
        networkBadge.setBackground(makeRoundedBg(COLOR_AMBER, dp(8), 0, 0));
        // Built hidden; nothing in this method makes it visible, so the offline badge takes no
        // space until another method changes it.
        networkBadge.setVisibility(View.GONE);
        brandStatusRow.addView(networkBadge);

        // The cast pill goes between the network badge and the language pill only when a cast
        // controller exists, so the header has two or three trailing items.
        if (castController != null) {
            LinearLayout.LayoutParams castPillLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            castPillLp.leftMargin = dp(5);
            brandStatusRow.addView(castController.getCastPillContainer(), castPillLp);
        }

        // The size and padding set next override whatever makeLangTogglePill applied, so the pill
        // fits the slim header row.
        langToggleBtn = makeLangTogglePill();
        langToggleBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        langToggleBtn.setPadding(dp(8), dp(3), dp(8), dp(3));
        LinearLayout.LayoutParams langLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        langLp.leftMargin = dp(5);
        brandStatusRow.addView(langToggleBtn, langLp);

        brandBar.addView(brandStatusRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // Header first, then workspace, controls, companion card and dedications: the order of
        // addView calls fixes the top-to-bottom order on screen.
        livePlayerCol.addView(brandBar, bottomMarginLp(8));

        // Native player workspace
        playerWorkspace = new LinearLayout(this);
        playerWorkspace.setOrientation(LinearLayout.VERTICAL);
        playerWorkspace.setPadding(dp(10), dp(9), dp(10), dp(9));
        playerWorkspace.setBackground(makeRoundedBg(COLOR_SURFACE, dp(15), dp(1), COLOR_BORDER));

        houseAdCard = new LinearLayout(this);
        houseAdCard.setOrientation(LinearLayout.VERTICAL);
        houseAdCard.setGravity(Gravity.CENTER_HORIZONTAL);
        houseAdCard.setPadding(dp(12), dp(10), dp(12), dp(10));
        houseAdCard.setBackground(makeRoundedBg(Color.parseColor("#1D1628"), dp(14), dp(2), COLOR_AMBER));
        // The house-ad card starts hidden and takes no space; its name, headline and copy fields
        // are the ones that get filled when an ad is shown.
        houseAdCard.setVisibility(View.GONE);
        LinearLayout.LayoutParams houseAdCardLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        houseAdCardLp.bottomMargin = dp(6);

        houseAdBadgeView = makePill("ANUNCIO · PATROCINADOR OFICIAL", COLOR_AMBER, COLOR_BG);
        houseAdCard.addView(houseAdBadgeView);

        houseAdNameView = new TextView(this);
        houseAdNameView.setText("Viva Rock Radio · Patrocinador");
        houseAdNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.5f);
        houseAdNameView.setTypeface(Typeface.DEFAULT_BOLD);
        houseAdNameView.setTextColor(COLOR_TEXT);
        houseAdNameView.setGravity(Gravity.CENTER);
        houseAdCard.addView(houseAdNameView);

        houseAdHeadlineView = new TextView(this);
        houseAdHeadlineView.setText("");
        houseAdHeadlineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.2f);
        houseAdHeadlineView.setTypeface(Typeface.DEFAULT_BOLD);
        houseAdHeadlineView.setTextColor(COLOR_AMBER);
        houseAdHeadlineView.setGravity(Gravity.CENTER);
        houseAdHeadlineView.setPadding(0, dp(3), 0, dp(2));
        houseAdCard.addView(houseAdHeadlineView);

        houseAdCopyView = new TextView(this);
        houseAdCopyView.setText("");
        houseAdCopyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        houseAdCopyView.setTextColor(COLOR_MUTED);
        houseAdCopyView.setGravity(Gravity.CENTER);
        houseAdCopyView.setMaxLines(2);
        houseAdCopyView.setEllipsize(TextUtils.TruncateAt.END);
        houseAdCard.addView(houseAdCopyView);

        // The button's click goes to onHouseAdClicked; its layout params keep it at its own size,
        // centered by the card's horizontal gravity.
        houseAdCtaBtn = makeActionButton("Visitar Patrocinador ->", COLOR_CRIMSON, COLOR_TEXT, v -> onHouseAdClicked());
        LinearLayout.LayoutParams houseAdCtaLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        houseAdCtaLp.topMargin = dp(6);
        houseAdCard.addView(houseAdCtaBtn, houseAdCtaLp);
        playerWorkspace.addView(houseAdCard, houseAdCardLp);

        LinearLayout.LayoutParams adMobLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        adMobLp.bottomMargin = dp(6);
        // This is the one unguarded controller access in the build; a null adMobController throws
        // here before the rest of the screen is created.
        playerWorkspace.addView(adMobController.getContainerView(), adMobLp);

        heroTopRow = new LinearLayout(this);
        heroTopRow.setOrientation(LinearLayout.HORIZONTAL);
        heroTopRow.setGravity(Gravity.CENTER_VERTICAL);

        leftMediaPane = new LinearLayout(this);
        leftMediaPane.setOrientation(LinearLayout.VERTICAL);
        leftMediaPane.setGravity(Gravity.CENTER_HORIZONTAL);

        albumArtView = new ImageView(this);
        albumArtView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        albumArtView.setImageResource(R.mipmap.ic_launcher);
        albumArtView.setBackgroundColor(COLOR_CARD);

        // One listener handles both taps and horizontal flings on the cover, so a swipe changes
        // covers and a plain tap opens the profile dialog.
        GestureDetector.SimpleOnGestureListener albumSwipeListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on the down event makes the detector report the touch as handled,
                // which is what keeps later move and up events coming to this view so taps and
                // flings can be recognized.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // The tap is still reported as handled here, so it never reaches other click
                // handling on the cover, even while no dialog can be shown.
                if (isAdModeActive || musicProfileDialog == null) {
                    return true;
                }
                // The dialog opens for the track whose cover is currently displayed; when that
                // lookup returns null, the tap does nothing.
                StationApiRepository.TrackSnapshot displayedTrack = getActivePandoraCoverTrack();
                if (displayedTrack != null) {
                    musicProfileDialog.show(displayedTrack, false);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Returning false lets the fling go unhandled when ads are showing, when either
                // motion event is missing, or when zero or one cover exists, since there is
                // nothing to step to.
                if (isAdModeActive || e1 == null || e2 == null || pandoraCoverItems.size() <= 1) {
                    return false;
                }
                float deltaX = e2.getX() - e1.getX();
                float deltaY = e2.getY() - e1.getY();
                // The swipe must be mostly horizontal and longer than dp(24). For example, if
                // dp(24) yields 48, then deltaX -80 with deltaY 30 passes both checks, while
                // deltaX 40 with deltaY 10 fails on length.
                if (Math.abs(deltaX) <= Math.abs(deltaY) || Math.abs(deltaX) <= dp(24)) {
                    return false;
                }
                // A rightward swipe (positive deltaX) steps by 1, the same direction as the ‹
                // button; a leftward swipe steps by -1, like the › button.
                stepPandoraCover(deltaX > 0f ? 1 : -1);
                return true;
            }
        };
        GestureDetector albumSwipeDetector = new GestureDetector(this, albumSwipeListener);
        albumArtView.setOnTouchListener((v, event) -> {
            // Keep horizontal swipes on the cover from being taken by the scroll view
            if (event.getAction() == MotionEvent.ACTION_MOVE && v.getParent() != null) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
            }
            // The detector's result is the listener's result, so the view's own click handling
            // only sees touches the detector did not consume.
            return albumSwipeDetector.onTouchEvent(event);
        });
        // Clipping to a 13dp radius rounds the cover's corners to match the surrounding cards; the
        // 82dp square and the 10dp right margin set the size of the left column.
        clipRounded(albumArtView, dp(13));
        LinearLayout.LayoutParams artLp = new LinearLayout.LayoutParams(dp(82), dp(82));
        leftMediaPane.addView(albumArtView, artLp);
        LinearLayout.LayoutParams leftPaneLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        leftPaneLp.rightMargin = dp(10);
        heroTopRow.addView(leftMediaPane, leftPaneLp);

        nowPlayingMetaCard = new LinearLayout(this);
        nowPlayingMetaCard.setOrientation(LinearLayout.VERTICAL);
        nowPlayingMetaCard.setGravity(Gravity.START);

        liveStatusBadge = new TextView(this);
        liveStatusBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.5f);
        liveStatusBadge.setTypeface(Typeface.DEFAULT_BOLD);
        liveStatusBadge.setTextColor(COLOR_AMBER);
        liveStatusBadge.setMaxLines(1);
        liveStatusBadge.setEllipsize(TextUtils.TruncateAt.END);
        nowPlayingMetaCard.addView(liveStatusBadge, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        songTitleView = new TextView(this);
        songTitleView.setText("Viva Rock Radio En Vivo");
        songTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        songTitleView.setTypeface(Typeface.DEFAULT_BOLD);
        songTitleView.setTextColor(COLOR_TEXT);
        songTitleView.setGravity(Gravity.START);
        songTitleView.setMaxLines(1);
        songTitleView.setEllipsize(TextUtils.TruncateAt.END);
        nowPlayingMetaCard.addView(songTitleView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        songArtistView = new TextView(this);
        songArtistView.setText("Rock en Español 24/7");
        songArtistView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.8f);
        songArtistView.setTypeface(Typeface.DEFAULT_BOLD);
        songArtistView.setTextColor(COLOR_AMBER);
        songArtistView.setGravity(Gravity.START);
        songArtistView.setMaxLines(1);
        songArtistView.setEllipsize(TextUtils.TruncateAt.END);
        nowPlayingMetaCard.addView(songArtistView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        songSubcatView = new TextView(this);
        songSubcatView.setText("Houston & Katy, TX · Rock en Español 24/7");
        songSubcatView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.2f);
        songSubcatView.setTextColor(COLOR_MUTED);
        songSubcatView.setGravity(Gravity.START);
        songSubcatView.setMaxLines(1);
        songSubcatView.setEllipsize(TextUtils.TruncateAt.END);
        nowPlayingMetaCard.addView(songSubcatView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        progressBlock = new LinearLayout(this);
        progressBlock.setOrientation(LinearLayout.VERTICAL);
        // The progress block, with its bar and both time labels, starts hidden, so the metadata
        // card first shows only the status line, three text lines and the spectrum view.
        progressBlock.setVisibility(View.GONE);
        LinearLayout.LayoutParams progressLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        progressLp.topMargin = dp(4);

        trackProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // With a max of 1000, progress is set in thousandths of the track; for example, 250 fills
        // a quarter of the bar.
        trackProgressBar.setMax(1000);
        trackProgressBar.setProgress(0);
        progressBlock.addView(trackProgressBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(5)
        ));

        LinearLayout trackTimesRow = new LinearLayout(this);
        trackTimesRow.setOrientation(LinearLayout.HORIZONTAL);
        trackTimeElapsedView = new TextView(this);
        trackTimeElapsedView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.5f);
        trackTimeElapsedView.setTextColor(COLOR_MUTED);
        // The elapsed label has weight 1 and takes the free width, which pushes the remaining-time
        // label to the right end of the row.
        trackTimesRow.addView(trackTimeElapsedView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        trackTimeRemainingView = new TextView(this);
        trackTimeRemainingView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.5f);
        trackTimeRemainingView.setTextColor(COLOR_AMBER);
        trackTimeRemainingView.setGravity(Gravity.END);
        trackTimesRow.addView(trackTimeRemainingView);
        progressBlock.addView(trackTimesRow);
        nowPlayingMetaCard.addView(progressBlock, progressLp);

        spectrumAnalyzerView = new SpectrumAnalyzerView(this);
        LinearLayout.LayoutParams specLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(24));
        specLp.topMargin = dp(4);
        nowPlayingMetaCard.addView(spectrumAnalyzerView, specLp);
        // Any queued spectrum tick is removed before posting a new one, so rebuilding the layout
        // never leaves two tick chains running at once.
        mainHandler.removeCallbacks(spectrumTickRunnable);
        mainHandler.post(spectrumTickRunnable);

        // Weight 1 with zero width lets the metadata card take all the row width that the
        // fixed-size cover column leaves.
        heroTopRow.addView(nowPlayingMetaCard, new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
        ));
        playerWorkspace.addView(heroTopRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        pandoraCoverNavRow = new LinearLayout(this);
        pandoraCoverNavRow.setOrientation(LinearLayout.HORIZONTAL);
        pandoraCoverNavRow.setGravity(Gravity.CENTER_VERTICAL);
        // The navigation row starts hidden; flings still need more than one cover item whether or
        // not the row is visible.
        pandoraCoverNavRow.setVisibility(View.GONE);
        LinearLayout.LayoutParams pandoraNavLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        pandoraNavLp.topMargin = dp(5);

        pandoraCoverPrevBtn = new TextView(this);
        pandoraCoverPrevBtn.setText("‹");
        pandoraCoverPrevBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        pandoraCoverPrevBtn.setTypeface(Typeface.DEFAULT_BOLD);
        pandoraCoverPrevBtn.setTextColor(COLOR_AMBER);
        pandoraCoverPrevBtn.setPadding(dp(8), dp(1), dp(8), dp(1));
        pandoraCoverPrevBtn.setBackground(makeRoundedBg(COLOR_CARD, dp(8), dp(1), COLOR_BORDER));
        // The ‹ arrow steps by +1, matching a rightward swipe on the cover.
        pandoraCoverPrevBtn.setOnClickListener(v -> stepPandoraCover(1));
        pandoraCoverNavRow.addView(pandoraCoverPrevBtn);

        pandoraCoverStatusView = new TextView(this);
        pandoraCoverStatusView.setText("Desliza portada ← →");
        pandoraCoverStatusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.5f);
        pandoraCoverStatusView.setTypeface(Typeface.DEFAULT_BOLD);
        pandoraCoverStatusView.setTextColor(COLOR_MUTED);
        pandoraCoverStatusView.setGravity(Gravity.CENTER);
        pandoraCoverStatusView.setMaxLines(1);
        pandoraCoverStatusView.setEllipsize(TextUtils.TruncateAt.END);
        pandoraCoverStatusView.setPadding(dp(6), 0, dp(6), 0);
        pandoraCoverNavRow.addView(pandoraCoverStatusView, new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
        ));

        pandoraBackLiveBtn = new TextView(this);
        pandoraBackLiveBtn.setText("● En Vivo");
        pandoraBackLiveBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.2f);
        pandoraBackLiveBtn.setTypeface(Typeface.DEFAULT_BOLD);
        pandoraBackLiveBtn.setTextColor(COLOR_TEXT);
        pandoraBackLiveBtn.setPadding(dp(7), dp(2), dp(7), dp(2));
        pandoraBackLiveBtn.setBackground(makeRoundedBg(COLOR_CRIMSON, dp(8), 0, 0));
        pandoraBackLiveBtn.setVisibility(View.GONE);
        // Setting the index to 0 and re-rendering returns the cover view to position 0, which is
        // what the "● En Vivo" label on this pill points to.
        pandoraBackLiveBtn.setOnClickListener(v -> {
            pandoraCoverIndex = 0;
            renderPandoraHeroCoverState();
        });
        LinearLayout.LayoutParams backLiveLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        backLiveLp.rightMargin = dp(5);
        pandoraCoverNavRow.addView(pandoraBackLiveBtn, backLiveLp);

        pandoraCoverNextBtn = new TextView(this);
        pandoraCoverNextBtn.setText("›");
        pandoraCoverNextBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        pandoraCoverNextBtn.setTypeface(Typeface.DEFAULT_BOLD);
        pandoraCoverNextBtn.setTextColor(COLOR_AMBER);
        pandoraCoverNextBtn.setPadding(dp(8), dp(1), dp(8), dp(1));
        pandoraCoverNextBtn.setBackground(makeRoundedBg(COLOR_CARD, dp(8), dp(1), COLOR_BORDER));
        // The › arrow steps by -1, matching a leftward swipe on the cover.
        pandoraCoverNextBtn.setOnClickListener(v -> stepPandoraCover(-1));
        pandoraCoverNavRow.addView(pandoraCoverNextBtn);

        playerWorkspace.addView(pandoraCoverNavRow, pandoraNavLp);

        upNextView = new TextView(this);
        // The up-next strip is built hidden and keeps its 6dp top margin in the layout once shown.
        upNextView.setVisibility(View.GONE);
        upNextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        upNextView.setTextColor(COLOR_MUTED);
        upNextView.setGravity(Gravity.START);
        upNextView.setMaxLines(1);
        upNextView.setEllipsize(TextUtils.TruncateAt.END);
        upNextView.setPadding(dp(8), dp(4), dp(8), dp(4));
        upNextView.setBackground(makeRoundedBg(COLOR_CARD, dp(8), dp(1), COLOR_BORDER));
        LinearLayout.LayoutParams upNextLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        upNextLp.topMargin = dp(6);
        playerWorkspace.addView(upNextView, upNextLp);

        livePlayerCol.addView(playerWorkspace, bottomMarginLp(8));

        // Right pane / controls
        rightControlPane = new LinearLayout(this);
        rightControlPane.setOrientation(LinearLayout.VERTICAL);

        // This layout builds neither view; after this method both fields stay null, so any code
        // that reads them has to check for null.
        ctrlCard = null;
        revistaShortcutBtn = null;

        quickActionsRow = new LinearLayout(this);
        quickActionsRow.setOrientation(LinearLayout.HORIZONTAL);

        // The play button's click goes to toggleLivePlayback; its single line with end ellipsis
        // keeps a longer label from wrapping to two lines.
        playPauseBtn = makeActionButton("▶  ESCUCHAR EN VIVO", COLOR_CRIMSON, COLOR_TEXT, v -> toggleLivePlayback());
        playPauseBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        playPauseBtn.setPadding(dp(10), dp(10), dp(10), dp(10));
        playPauseBtn.setMaxLines(1);
        playPauseBtn.setEllipsize(TextUtils.TruncateAt.END);
        // Weights 1.35 and 1 split the row's free width, after the 7dp gap, so that the play
        // button gets 1.35/2.35, about 57%, and the jukebox button about 43%.
        LinearLayout.LayoutParams playBtnLp = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.35f
        );
        playBtnLp.rightMargin = dp(7);
        quickActionsRow.addView(playPauseBtn, playBtnLp);

        // The jukebox popup is opened with an empty string each time the button is tapped.
        jukeboxBtn = makeActionButton("🎵  JUKEBOX", COLOR_AMBER, COLOR_BG, v -> jukeboxPopup.show(""));
        jukeboxBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.2f);
        jukeboxBtn.setPadding(dp(10), dp(10), dp(10), dp(10));
        jukeboxBtn.setMaxLines(1);
        jukeboxBtn.setEllipsize(TextUtils.TruncateAt.END);
        quickActionsRow.addView(jukeboxBtn, new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
        ));

        rightControlPane.addView(quickActionsRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        livePlayerCol.addView(rightControlPane, bottomMarginLp(8));

        // Native companion lane
        companionCard = new LinearLayout(this);
        companionCard.setOrientation(LinearLayout.VERTICAL);
        companionCard.setPadding(dp(11), dp(10), dp(11), dp(10));
        companionCard.setBackground(makeRoundedBg(Color.parseColor("#131524"), dp(15), dp(1), Color.parseColor("#6E4F14")));

        LinearLayout companionTabRow = new LinearLayout(this);
        companionTabRow.setOrientation(LinearLayout.HORIZONTAL);
        companionTabRow.setPadding(dp(3), dp(3), dp(3), dp(3));
        companionTabRow.setBackground(makeRoundedBg(Color.parseColor("#0B0D17"), dp(10), dp(1), Color.parseColor("#262C45")));
        companionTabStoryBtn = new TextView(this);
        companionTabStoryBtn.setText("● Historias / Backstory");
        companionTabStoryBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.8f);
        companionTabStoryBtn.setTypeface(Typeface.DEFAULT_BOLD);
        companionTabStoryBtn.setGravity(Gravity.CENTER);
        companionTabStoryBtn.setMaxLines(1);
        companionTabStoryBtn.setEllipsize(TextUtils.TruncateAt.END);
        companionTabStoryBtn.setPadding(dp(6), dp(6), dp(6), dp(6));
        // The story tab passes false and the schedule tab passes true to setCompanionTab, so the
        // two tabs call the same method with opposite arguments.
        companionTabStoryBtn.setOnClickListener(v -> setCompanionTab(false));
        LinearLayout.LayoutParams storyTabLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        storyTabLp.rightMargin = dp(4);
        companionTabRow.addView(companionTabStoryBtn, storyTabLp);

        companionTabScheduleBtn = new TextView(this);
        companionTabScheduleBtn.setText("📅 Programación En Vivo");
        companionTabScheduleBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.8f);
        companionTabScheduleBtn.setTypeface(Typeface.DEFAULT_BOLD);
        companionTabScheduleBtn.setGravity(Gravity.CENTER);
        companionTabScheduleBtn.setMaxLines(1);
        companionTabScheduleBtn.setEllipsize(TextUtils.TruncateAt.END);
        companionTabScheduleBtn.setPadding(dp(6), dp(6), dp(6), dp(6));
        companionTabScheduleBtn.setOnClickListener(v -> setCompanionTab(true));
        companionTabRow.addView(companionTabScheduleBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        LinearLayout.LayoutParams companionTabRowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        companionTabRowLp.bottomMargin = dp(9);
        companionCard.addView(companionTabRow, companionTabRowLp);

        // Placed directly under the tab row, above the fallback box and the schedule view, only
        // when a story-cards controller exists.
        if (storyCardsController != null) {
            companionCard.addView(storyCardsController.getCardView(), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
        }

        // Unlike the controller views, the fallback box is always built and added, so the card has
        // content under the tabs even when storyCardsController is null.
        storyTabFallbackBox = new LinearLayout(this);
        storyTabFallbackBox.setOrientation(LinearLayout.VERTICAL);
        storyTabFallbackBox.setGravity(Gravity.CENTER_HORIZONTAL);
        storyTabFallbackBox.setPadding(dp(8), dp(14), dp(8), dp(10));
        // Neither fallback view gets any text in this method; the text has to be filled in later.
        storyTabFallbackText = new TextView(this);
        storyTabFallbackText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        storyTabFallbackText.setTextColor(COLOR_MUTED);
        storyTabFallbackText.setGravity(Gravity.CENTER);
        storyTabFallbackBox.addView(storyTabFallbackText);
        storyTabFallbackBtn = new TextView(this);
        storyTabFallbackBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        storyTabFallbackBtn.setTypeface(Typeface.DEFAULT_BOLD);
        storyTabFallbackBtn.setTextColor(Color.parseColor("#ECFEFF"));
        storyTabFallbackBtn.setPadding(dp(12), dp(7), dp(12), dp(7));
        storyTabFallbackBtn.setBackground(makeRoundedBg(Color.parseColor("#0E7490"), dp(9), 0, 0));
        storyTabFallbackBtn.setOnClickListener(v -> setCompanionTab(true));
        LinearLayout.LayoutParams fallbackBtnLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        fallbackBtnLp.topMargin = dp(10);
        storyTabFallbackBox.addView(storyTabFallbackBtn, fallbackBtnLp);
        companionCard.addView(storyTabFallbackBox, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        if (liveScheduleController != null) {
            View scheduleView = liveScheduleController.getScheduleView();
            // The schedule view is hidden before it is added, so the companion card does not start
            // out showing the story area and the schedule at the same time.
            scheduleView.setVisibility(View.GONE);
            companionCard.addView(scheduleView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
        }

        livePlayerCol.addView(companionCard, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        // Native dedications card
        dedicationsCard = buildDedicationsCard();
        // The dedications card uses a top margin rather than the bottom-margin params of the
        // earlier sections because the companion card above it is added with no margin.
        LinearLayout.LayoutParams dedLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        dedLp.topMargin = dp(8);
        livePlayerCol.addView(dedicationsCard, dedLp);

        // Called only after every header, workspace, companion and dedications field is assigned,
        // so the sync can use all of them.
        syncCompanionCardUi();
        renderDedicationsCard(true);
        // ScrollView accepts only one direct child, which is why every section goes into
        // livePlayerCol, and that column is attached last.
        scrollView.addView(livePlayerCol);
        return scrollView;
    }

    /*
     * A screen built entirely in code whose visible parts are a live dedications card, a companion
     * card that switches between a story panel and a schedule panel, and a layout that adapts to
     * orientation and system bar insets. The dedications card is built once and then refilled from the
     * latest server now-playing payload, with a text signature used to skip rebuilds when nothing
     * relevant has changed. The companion card's look and visible panel follow a single boolean that
     * only the tab setter changes. Orientation changes go through one method that records the mode,
     * resizes padding and views, and then reapplies the stored inset values, so the inset fields and
     * the landscape flag are shared between those steps.
     */




    /**
     * Builds the dedications card and stores its heading, pill, send button and list container in
     * fields. This must run before renderDedicationsCard, which returns at once while the list
     * container is null. The header row gives the heading a weight of 1 so it takes the width left
     * over by the pill and button and is cut with an ellipsis. The send button opens the jukebox
     * popup with an empty string and does nothing if no popup exists yet.
     */
    private LinearLayout buildDedicationsCard() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(11), dp(10), dp(11), dp(10));
        card.setBackground(makeRoundedBg(Color.parseColor("#131524"), dp(15), dp(1), Color.parseColor("#5E1B3A")));

        LinearLayout headerRow = new LinearLayout(this);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);

        dedicationsHeadingView = new TextView(this);
        dedicationsHeadingView.setText(AppLang.t(this, "💌 Dedicatorias en Vivo", "💌 Live Dedications"));
        dedicationsHeadingView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.2f);
        dedicationsHeadingView.setTypeface(Typeface.DEFAULT_BOLD);
        dedicationsHeadingView.setTextColor(COLOR_TEXT);
        dedicationsHeadingView.setMaxLines(1);
        dedicationsHeadingView.setEllipsize(TextUtils.TruncateAt.END);
        headerRow.addView(dedicationsHeadingView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        dedicationsLivePillView = new TextView(this);
        dedicationsLivePillView.setText(AppLang.t(this, "● AL AIRE", "● ON AIR"));
        dedicationsLivePillView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9f);
        dedicationsLivePillView.setTypeface(Typeface.DEFAULT_BOLD);
        dedicationsLivePillView.setTextColor(COLOR_GREEN);
        dedicationsLivePillView.setPadding(dp(7), dp(3), dp(7), dp(3));
        dedicationsLivePillView.setBackground(makeRoundedBg(Color.parseColor("#0C2420"), dp(8), dp(1), Color.parseColor("#134E4A")));
        LinearLayout.LayoutParams livePillParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        livePillParams.rightMargin = dp(6);
        headerRow.addView(dedicationsLivePillView, livePillParams);

        dedicationsSendBtn = new TextView(this);
        dedicationsSendBtn.setText(AppLang.t(this, "+ Dedicar", "+ Dedicate"));
        dedicationsSendBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        dedicationsSendBtn.setTypeface(Typeface.DEFAULT_BOLD);
        dedicationsSendBtn.setTextColor(COLOR_AMBER);
        dedicationsSendBtn.setPadding(dp(9), dp(4), dp(9), dp(4));
        dedicationsSendBtn.setBackground(makeRoundedBg(Color.parseColor("#231910"), dp(8), dp(1), COLOR_AMBER));
        dedicationsSendBtn.setOnClickListener(v -> {
            if (jukeboxPopup != null) {
                jukeboxPopup.show("");
            }
        });
        headerRow.addView(dedicationsSendBtn);

        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headerParams.bottomMargin = dp(8);
        card.addView(headerRow, headerParams);

        dedicationsListContainer = new LinearLayout(this);
        dedicationsListContainer.setOrientation(LinearLayout.VERTICAL);
        card.addView(dedicationsListContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        return card;
    }

    /**
     * Refills the list with up to five recent requests from the latest payload, but only when
     * force is true or the signature differs from the last one drawn. The three header labels are
     * reset on every call, even when the list is skipped, so a language change always updates
     * them.
     */
    private void renderDedicationsCard(boolean force) {
        if (dedicationsListContainer == null) {
            return;
        }
        boolean en = AppLang.isEn(this);
        if (dedicationsHeadingView != null) {
            dedicationsHeadingView.setText(en ? "💌 Live Dedications" : "💌 Dedicatorias en Vivo");
        }
        if (dedicationsLivePillView != null) {
            dedicationsLivePillView.setText(en ? "● ON AIR" : "● AL AIRE");
        }
        if (dedicationsSendBtn != null) {
            dedicationsSendBtn.setText(en ? "+ Dedicate" : "+ Dedicar");
        }

        // A missing payload or a missing request list is treated as empty, which leads to the
        // placeholder message.
        List<StationApiRepository.DedicationItem> items = (latestServerNowPlaying != null && latestServerNowPlaying.recentRequests != null)
                ? latestServerNowPlaying.recentRequests
                : Collections.emptyList();

        // The signature is the language prefix plus requestId:status:hash-of-dedication| for each
        // visible item. For example, English with one item of id 7 and status queued gives
        // "en|7:queued:<hash>|". Changes only in requester, artist, title, voice flag or played
        // state leave it unchanged, so those only show up after a forced render.
        StringBuilder sigBuilder = new StringBuilder(en ? "en|" : "es|");
        int visibleCount = Math.min(5, items.size());
        for (int i = 0; i < visibleCount; i++) {
            StationApiRepository.DedicationItem item = items.get(i);
            sigBuilder.append(item.requestId).append(':').append(item.status).append(':').append(item.dedication.hashCode()).append('|');
        }
        String sig = sigBuilder.toString();
        if (!force && sig.equals(lastDedicationsSig)) {
            return;
        }
        lastDedicationsSig = sig;

        dedicationsListContainer.removeAllViews();

        // With no items, a centered invitation replaces the rows and the method stops, so no row
        // margins or listeners are created.
        if (visibleCount == 0) {
            TextView empty = new TextView(this);
            empty.setText(en
                    ? "Be the first to send a live shoutout & song request from the Jukebox!"
                    : "¡Sé el primero en mandar una dedicatoria en vivo desde la Rockola!");
            empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
            empty.setTextColor(COLOR_MUTED);
            empty.setPadding(dp(8), dp(8), dp(8), dp(6));
            empty.setGravity(Gravity.CENTER);
            dedicationsListContainer.addView(empty);
            return;
        }

        for (int i = 0; i < visibleCount; i++) {
            StationApiRepository.DedicationItem item = items.get(i);

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(dp(10), dp(8), dp(10), dp(8));
            row.setBackground(makeRoundedBg(COLOR_CARD, dp(10), dp(1), COLOR_BORDER));
            // Tapping a row opens the jukebox prefilled with that request's artist, or with an
            // empty string when the artist is null.
            row.setOnClickListener(v -> {
                if (jukeboxPopup != null) {
                    jukeboxPopup.show(item.artist != null ? item.artist : "");
                }
            });

            LinearLayout topRow = new LinearLayout(this);
            topRow.setOrientation(LinearLayout.HORIZONTAL);
            topRow.setGravity(Gravity.CENTER_VERTICAL);

            TextView requester = new TextView(this);
            requester.setText(item.requester);
            requester.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.2f);
            requester.setTypeface(Typeface.DEFAULT_BOLD);
            requester.setTextColor(COLOR_AMBER);
            requester.setMaxLines(1);
            requester.setEllipsize(TextUtils.TruncateAt.END);
            topRow.addView(requester, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

            // The voice pill is added between the requester name and the status only for requests
            // that have a voice intro.
            if (item.hasVoiceIntro) {
                TextView voicePill = new TextView(this);
                voicePill.setText(en ? "🎤 VOICE" : "🎤 VOZ");
                voicePill.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8.8f);
                voicePill.setTypeface(Typeface.DEFAULT_BOLD);
                voicePill.setTextColor(Color.parseColor("#67E8F9"));
                voicePill.setPadding(dp(5), dp(1), dp(5), dp(1));
                voicePill.setBackground(makeRoundedBg(Color.parseColor("#0B2A38"), dp(6), dp(1), Color.parseColor("#0E7490")));
                LinearLayout.LayoutParams voiceParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                voiceParams.rightMargin = dp(4);
                topRow.addView(voicePill, voiceParams);
            }

            // Played requests show the on-air label in green. All others show the queued label in
            // amber.
            TextView status = new TextView(this);
            status.setText(item.played
                    ? (en ? "● ON AIR" : "● AL AIRE")
                    : (en ? "⏳ IN QUEUE" : "⏳ EN COLA"));
            status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8.8f);
            status.setTypeface(Typeface.DEFAULT_BOLD);
            status.setTextColor(item.played ? COLOR_GREEN : COLOR_AMBER);
            topRow.addView(status);

            row.addView(topRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            TextView message = new TextView(this);
            message.setText("“" + item.dedication + "”");
            message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
            message.setTextColor(COLOR_TEXT);
            message.setMaxLines(3);
            message.setEllipsize(TextUtils.TruncateAt.END);
            message.setPadding(0, dp(3), 0, dp(3));
            row.addView(message, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // Artist and title together give "🎵 Artist — Title", and a title alone gives "🎵
            // Title". An artist without a title, or neither value, adds no song line at all.
            String songLine = "";
            if (!item.artist.isEmpty() && !item.title.isEmpty()) {
                songLine = "🎵 " + item.artist + " — " + item.title;
            } else if (!item.title.isEmpty()) {
                songLine = "🎵 " + item.title;
            }
            if (!songLine.isEmpty()) {
                TextView song = new TextView(this);
                song.setText(songLine);
                song.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.2f);
                song.setTextColor(COLOR_MUTED);
                song.setMaxLines(1);
                song.setEllipsize(TextUtils.TruncateAt.END);
                row.addView(song, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }

            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Only rows before the last get a 6 dp gap. With three rows, rows 0 and 1 get the
            // margin and row 2 sits flush with the card bottom.
            if (i < visibleCount - 1) {
                rowParams.bottomMargin = dp(6);
            }
            dedicationsListContainer.addView(row, rowParams);
        }
    }

    /** Solo afecta qué sub-panel muestra la tarjeta. */
    private void setCompanionTab(boolean scheduleSelected) {
        companionShowingSchedule = scheduleSelected;
        syncCompanionCardUi();
    }

    /** Refresca el subtítulo de la barra de marca con el programa en vivo. */
    private void updateLiveShowSublineUi() {
        if (brandSubtitleView == null) {
            return;
        }
        if (liveScheduleController != null) {
            brandSubtitleView.setText(liveScheduleController.formatLiveShowSubline());
        } else {
            brandSubtitleView.setText(AppLang.t(
                    this,
                    "● ¡Yo Soy Viva Rock! · Programación En Vivo 24/7 ▾",
                    "● ¡Yo Soy Viva Rock! · 24/7 Live Schedule ▾"));
        }
    }

    /**
     * Does nothing until the card and both tab buttons exist. Tab labels are reset on each call so
     * the language follows the current setting.
     */
    private void syncCompanionCardUi() {
        if (companionCard == null || companionTabStoryBtn == null || companionTabScheduleBtn == null) {
            return;
        }

        boolean isEn = AppLang.isEn(this);
        companionTabStoryBtn.setText(isEn ? "● Live Backstory" : "● Historias / Backstory");
        companionTabScheduleBtn.setText(isEn ? "📅 Live Schedule" : "📅 Programación En Vivo");

        // Schedule mode gives the card and the selected tab a teal look, mutes the story tab, and
        // hides the story card and its fallback so only the schedule view shows.
        if (companionShowingSchedule) {
            companionCard.setBackground(makeRoundedBg(Color.parseColor("#0F1626"), dp(15), dp(1), Color.parseColor("#0E7490")));
            companionTabStoryBtn.setBackground(null);
            companionTabStoryBtn.setTextColor(COLOR_MUTED);
            companionTabScheduleBtn.setBackground(makeRoundedBg(Color.parseColor("#0E7490"), dp(7), 0, 0));
            companionTabScheduleBtn.setTextColor(COLOR_TEXT);
            if (storyCardsController != null) {
                storyCardsController.getCardView().setVisibility(View.GONE);
            }
            if (storyTabFallbackBox != null) {
                storyTabFallbackBox.setVisibility(View.GONE);
            }
            if (liveScheduleController != null) {
                liveScheduleController.getScheduleView().setVisibility(View.VISIBLE);
            }
        } else {
            companionCard.setBackground(makeRoundedBg(Color.parseColor("#131524"), dp(15), dp(1), Color.parseColor("#6E4F14")));
            companionTabStoryBtn.setBackground(makeRoundedBg(Color.parseColor("#B45309"), dp(7), 0, 0));
            companionTabStoryBtn.setTextColor(COLOR_TEXT);
            companionTabScheduleBtn.setBackground(null);
            companionTabScheduleBtn.setTextColor(COLOR_MUTED);
            if (liveScheduleController != null) {
                liveScheduleController.getScheduleView().setVisibility(View.GONE);
            }
            // In story mode the story card is shown only when its controller reports a visible
            // story. Otherwise the fallback box takes its place, so exactly one of the two is
            // visible when both exist.
            boolean showStory = storyCardsController != null && storyCardsController.hasVisibleStory();
            if (storyCardsController != null) {
                storyCardsController.getCardView().setVisibility(showStory ? View.VISIBLE : View.GONE);
            }
            if (storyTabFallbackBox != null) {
                storyTabFallbackBox.setVisibility(showStory ? View.GONE : View.VISIBLE);
                if (!showStory) {
                    if (storyTabFallbackText != null) {
                        storyTabFallbackText.setText(isAdModeActive
                                ? AppLang.t(this, "Las Historias en Vivo regresan automáticamente con la siguiente canción.", "Live Backstory returns automatically with the next song.")
                                : AppLang.t(this, "Cargando la historia en vivo de esta rola en musicstories.example...", "Loading live backstory for this track from musicstories.example..."));
                    }
                    if (storyTabFallbackBtn != null) {
                        storyTabFallbackBtn.setText(AppLang.t(this, "📅 Ver Programación En Vivo", "📅 View Live Schedule"));
                    }
                }
            }
        }
    }

    /**
     * Trusts the configuration first. When it does not report landscape, a display wider than it
     * is tall still counts as landscape; for example, 2400×1080 pixels returns true.
     */
    private boolean isCurrentlyLandscape() {
        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        }
        // Respaldo: compara ancho y alto de la pantalla
        return getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Applies every orientation-dependent size and padding in one pass. Each view is skipped while
     * null, so this can run before the layout is fully built. The flag is set first because
     * applySystemBarInsets reads it partway through.
     */
    private void applyOrientationLayout(boolean landscape) {
        isLandscapeMode = landscape;

        if (livePlayerCol != null) {
            livePlayerCol.setPadding(dp(landscape ? 16 : 12), dp(landscape ? 5 : 6), dp(landscape ? 16 : 12), dp(landscape ? 8 : 10));
        }

        if (brandBar != null) {
            LinearLayout.LayoutParams brandParams = (LinearLayout.LayoutParams) brandBar.getLayoutParams();
            if (brandParams != null) {
                brandParams.bottomMargin = dp(landscape ? 6 : 8);
                brandBar.setLayoutParams(brandParams);
            }
        }
        if (brandWordmarkView != null) {
            LinearLayout.LayoutParams wm = (LinearLayout.LayoutParams) brandWordmarkView.getLayoutParams();
            if (wm != null) {
                // The wordmark shrinks from 36 dp to 26 dp in landscape; only its height is
                // changed, so its other layout parameters are kept.
                wm.height = dp(landscape ? 26 : 36);
                brandWordmarkView.setLayoutParams(wm);
            }
        }

        if (albumArtView != null) {
            int size = dp(landscape ? 76 : 82);
            // Album art gets fresh LayoutParams of 82×82 dp in portrait or 76×76 dp in landscape.
            // This replaces any margins or weight it had before.
            LinearLayout.LayoutParams artParams = new LinearLayout.LayoutParams(size, size);
            albumArtView.setLayoutParams(artParams);
        }

        if (playPauseBtn != null) {
            playPauseBtn.setPadding(dp(10), dp(landscape ? 8 : 10), dp(10), dp(landscape ? 8 : 10));
            playPauseBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, landscape ? 12.0f : 12.5f);
        }
        if (jukeboxBtn != null) {
            jukeboxBtn.setPadding(dp(10), dp(landscape ? 8 : 10), dp(10), dp(landscape ? 8 : 10));
            jukeboxBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, landscape ? 11.8f : 12.2f);
        }

        if (presentedRibbon != null) {
            presentedRibbon.setPadding(dp(12), dp(landscape ? 4 : 8), dp(12), dp(landscape ? 4 : 8));
        }

        if (promoStrip != null) {
            // The promo strip shows only on tab 0, only with at least one ticker item, and only in
            // portrait. In landscape it stays hidden even on tab 0 with items.
            boolean showPromo =
                    activeTab == 0 && !tickerItems.isEmpty() && !landscape;
            promoStrip.setVisibility(
                    showPromo ? View.VISIBLE : View.GONE
            );
        }

        if (bottomNavBar != null && tabButtons != null) {
            for (TextView tab : tabButtons) {
                tab.setPadding(dp(4), dp(landscape ? 6 : 9), dp(4), dp(landscape ? 6 : 9));
            }
        }
        // Reapplied here because the bottom navigation bar's padding depends on the mode just
        // stored. The tab loop above sets its own padding on the tabs, not on the bar.
        applySystemBarInsets();

        if (sponsorsCol != null) {
            sponsorsCol.setPadding(dp(landscape ? 34 : 16), dp(landscape ? 10 : 16), dp(landscape ? 34 : 16), dp(24));
        }
        if (advertiseCol != null) {
            advertiseCol.setPadding(dp(landscape ? 34 : 16), dp(landscape ? 10 : 16), dp(landscape ? 34 : 16), dp(24));
        }

        // The magazine controller is told the new mode last, after the shared containers have been
        // resized.
        if (magazineController != null) {
            magazineController.setLandscapeMode(landscape);
        }
    }

    /**
     * The root keeps a bottom padding of 0 so the bottom navigation bar can reach the screen edge.
     * The bottom inset is instead added to the bar's own padding. For example, in portrait with
     * insetBottomPx of 63, the bar's bottom padding is dp(8) plus 63 pixels, while its top padding
     * is dp(6).
     */
    private void applySystemBarInsets() {
        if (rootLayout != null) {
            rootLayout.setPadding(insetLeftPx, insetTopPx, insetRightPx, 0);
        }
        if (bottomNavBar != null) {
            int topPad = dp(isLandscapeMode ? 4 : 6);
            int extraBottom = isLandscapeMode ? 6 : 8;
            int bottomPad = dp(extraBottom) + insetBottomPx;
            bottomNavBar.setPadding(dp(4), topPad, dp(4), bottomPad);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the reported orientation is used here. The width-versus-height fallback in
        // isCurrentlyLandscape is not consulted.
        boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        applyOrientationLayout(landscape);
        if (rootLayout != null) {
            // Asks the framework to dispatch window insets to the root again, because system bar
            // sizes can differ after the rotation has been laid out.
            rootLayout.requestApplyInsets();
        }
    }

    /*
     * Drives the live-radio screen's now-playing panel by choosing between stream (ICY) metadata, the
     * station server's now-playing payload and ad-break state to set the title, artist, subtitle,
     * artwork, progress bar and play buttons. Playback changes enter through bindPlaybackUi and server
     * refreshes through refreshServerNowPlaying, and both end in applySynchronizedNowPlaying. That
     * method recomputes the whole panel from the shared fields, taking one of three paths: an ad
     * break, a song or short cut from stream metadata, or the server's current track. Each path
     * rebases the tracked duration and elapsed time, then republishes them to the playback service and
     * cast controller when present.
     */




    /**
     * Playing takes precedence over connecting when styling the badge and buttons. The states are
     * recorded first, and applySynchronizedNowPlaying runs last because the service's playing or
     * connecting state decides which path it takes.
     */
    private void bindPlaybackUi(boolean isPlaying, boolean isConnecting, String statusText) {
        lastIsPlayingState = isPlaying;
        lastIsConnectingState = isConnecting;
        liveStatusBadge.setText(statusText);
        if (isPlaying) {
            liveStatusBadge.setTextColor(COLOR_GREEN);
            playPauseBtn.setText(AppLang.t(this, "❚❚  PAUSAR EN VIVO", "❚❚  PAUSE LIVE"));
            if (quickNavPlayBtn != null) {
                quickNavPlayBtn.setText("❚❚");
                quickNavPlayBtn.setBackground(makeRoundedBg(COLOR_GREEN, dp(10), 0, 0));
                quickNavPlayBtn.setTextColor(COLOR_BG);
            }
        } else if (isConnecting) {
            liveStatusBadge.setTextColor(COLOR_AMBER);
            playPauseBtn.setText(AppLang.t(this, "⏳  CONECTANDO...", "⏳  CONNECTING..."));
            if (quickNavPlayBtn != null) {
                quickNavPlayBtn.setText("⏳");
                quickNavPlayBtn.setBackground(makeRoundedBg(COLOR_AMBER, dp(10), 0, 0));
                quickNavPlayBtn.setTextColor(COLOR_BG);
            }
        } else {
            // When idle but casting, the passed statusText is replaced by the casting label in
            // teal.
            if (castController != null && castController.isCasting()) {
                liveStatusBadge.setText("📺 " + AppLang.t(this, "TRANSMITIENDO EN SMART TV", "CASTING TO SMART TV"));
                liveStatusBadge.setTextColor(Color.parseColor("#2DD4BF")); // Teal glow
            } else {
                liveStatusBadge.setTextColor(COLOR_MUTED);
            }
            playPauseBtn.setText(AppLang.t(this, "▶  ESCUCHAR EN VIVO", "▶  LISTEN LIVE"));
            if (quickNavPlayBtn != null) {
                quickNavPlayBtn.setText("▶");
                quickNavPlayBtn.setBackground(makeRoundedBg(COLOR_CRIMSON, dp(10), 0, 0));
                quickNavPlayBtn.setTextColor(COLOR_TEXT);
            }
        }
        applySynchronizedNowPlaying();
    }

    private void refreshServerNowPlaying() {
        stationRepo.fetchNowPlayingAsync(new StationApiRepository.DataCallback<StationApiRepository.NowPlayingPayload>() {
            @Override
            public void onSuccess(StationApiRepository.NowPlayingPayload result) {
                // The callback can arrive after the activity is finishing or destroyed; the result
                // is dropped so no views are touched then.
                if (isDestroyed() || isFinishing()) return;
                latestServerNowPlaying = result;
                // The stored payload is applied before the cover carousel and dedications card are
                // redrawn from the same fetch.
                applySynchronizedNowPlaying();
                renderRecentAlbumCoverCarousel();
                renderDedicationsCard(false);
            }

            @Override
            public void onError(String message) {
                // Keep the ICY metadata fallback active when the server API is unreachable.
            }
        });
    }

    private void maybeRequestNotificationPermission() {
        // Only from API 33 does posting notifications need a runtime grant; older devices skip the
        // request entirely.
        if (Build.VERSION.SDK_INT >= 33) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Any exception from the request is swallowed, so starting playback proceeds
                // whether or not the prompt could be shown.
                try {
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4091);
                } catch (Exception ignored) {
                }
            }
        }
    }

    private void triggerPlaybackStart() {
        // The permission check runs on every start attempt. Both branches send the PLAY action;
        // only the unbound branch also sets pendingAutoPlayAfterBind.
        maybeRequestNotificationPermission();
        if (playbackService != null) {
            RadioPlaybackService.startPlaybackAction(MainActivity.this, RadioPlaybackService.ACTION_PLAY);
        } else {
            pendingAutoPlayAfterBind = true;
            RadioPlaybackService.startPlaybackAction(MainActivity.this, RadioPlaybackService.ACTION_PLAY);
        }
    }

    private void toggleLivePlayback() {
        if (playbackService != null) {
            // Connecting counts as active, so a tap during connection pauses instead of starting a
            // second attempt.
            if (playbackService.isPlaying() || playbackService.isConnecting()) {
                playbackService.pausePlayback();
            } else {
                triggerPlaybackStart();
            }
        } else {
            triggerPlaybackStart();
        }
    }

    private void applySynchronizedNowPlaying() {
        // The stream path needs a service that is playing or connecting plus stream metadata. The
        // server track is then matched by the stream's artist and title and may be null.
        if (playbackService != null && (playbackService.isPlaying() || playbackService.isConnecting()) && activeIcyMetadata != null) {
            StationApiRepository.TrackSnapshot matchedTrack = StationApiRepository.findMatchingServerTrack(
                    latestServerNowPlaying, activeIcyMetadata.artist, activeIcyMetadata.title);

            updateUpNextStrip(matchedTrack);

            // The server flags a break by its explicit flag or by a subcategory containing
            // "commercial" or "sponsor" in any case. Either this or the stream's own flag is
            // enough to enter ad mode.
            boolean serverReportsAdBreak = matchedTrack != null && (
                    matchedTrack.live365AdBreak
                            || matchedTrack.subcategory.toLowerCase(java.util.Locale.ROOT).contains("commercial")
                            || matchedTrack.subcategory.toLowerCase(java.util.Locale.ROOT).contains("sponsor"));
            boolean metadataReportsAdBreak = activeIcyMetadata.isAdBreak;

            if (metadataReportsAdBreak || serverReportsAdBreak) {
                isAdModeActive = true;
                MonetizationRepository.SponsorItem selectedAd = selectHouseAdForSpot(activeIcyMetadata.rawStreamTitle);
                bindHouseAdCard(selectedAd);

                albumArtView.setVisibility(View.GONE);
                renderPandoraHeroCoverState();

                // With an ad controller, it is told about the break and its fill state decides
                // which card shows. Without one, only the house card is shown. The filled ad
                // container and the house card are never both visible.
                if (adMobController != null) {
                    adMobController.onAdBreakEntered(activeIcyMetadata.rawStreamTitle);
                } else {
                    houseAdCard.setVisibility(View.VISIBLE);
                }

                boolean isAdMobFilled = adMobController != null && adMobController.isShowingFilledAd();
                if (adMobController != null) {
                    adMobController.getContainerView().setVisibility(isAdMobFilled ? View.VISIBLE : View.GONE);
                }
                houseAdCard.setVisibility(!isAdMobFilled ? View.VISIBLE : View.GONE);

                songTitleView.setText(activeIcyMetadata.isHouseSpot ? "Patrocinador Oficial · En Vivo" : "Pausa Comercial · En Vivo");
                songArtistView.setText(selectedAd != null ? selectedAd.name : "Onair Live");
                songSubcatView.setText(isAdMobFilled
                        ? "Publicidad · La barra avanza hacia la siguiente canción"
                        : "Anuncio de la casa · La barra avanza hacia la siguiente canción");

                // Ad length: ICY hint first, then the matched server track, then a fixed fallback.
                double cutDurationSec = activeIcyMetadata.adDurationSec;
                // Example: a stream hint of 2.0s with a matched 45s track gives 45s. With no
                // usable hint or match, a house spot gets 30s and any other break 60s.
                if (cutDurationSec <= 3.0 && matchedTrack != null && matchedTrack.durationSec > 3.0) {
                    cutDurationSec = matchedTrack.durationSec;
                }
                if (cutDurationSec <= 3.0) {
                    cutDurationSec = activeIcyMetadata.isHouseSpot ? 30.0 : 60.0;
                }

                trackedDurationSec = cutDurationSec;
                long adNow = System.currentTimeMillis();

                // Re-anchor the progress clock on any new raw title so local
                // elapsed starts from 0 when a cut begins even if the previous
                // title was also an ad.
                if (activeIcyTransitionAtMs == 0 || !activeIcyMetadata.rawStreamTitle.equals(lastAnchoredIcyRawTitle)) {
                    activeIcyTransitionAtMs = adNow;
                    lastAnchoredIcyRawTitle = activeIcyMetadata.rawStreamTitle;
                }
                double elapsedInCutSec = Math.max(0.0, (adNow - activeIcyTransitionAtMs) / 1000.0);

                // -1 means no pending title transition is known.
                long nextMetaEtaMs = playbackService != null ? playbackService.getNextPendingTransitionEtaMs() : -1L;
                if (nextMetaEtaMs >= 0) {
                    double etaSec = nextMetaEtaMs / 1000.0;
                    // Example: a 60s cut with the next title due in 20s, not joined mid-stream,
                    // gives 40s elapsed and keeps the 60s duration.
                    if (!activeIcyMetadata.isMidStreamTransition && cutDurationSec > etaSec) {
                        // Elapsed is what the cut has played before the next title lands.
                        trackedElapsedSec = Math.max(0.0, cutDurationSec - etaSec);
                    } else {
                        // Duration = time already in this cut plus time until the
                        // next title, with a 5s floor.
                        trackedDurationSec = Math.max(5.0, etaSec + elapsedInCutSec);
                        // Example: 8s into the cut with the next title due in 3s gives a duration
                        // of max(5, 11) = 11s and 8s elapsed.
                        trackedElapsedSec = Math.min(trackedDurationSec, elapsedInCutSec);
                    }
                } else {
                    // Without an ETA the bar counts up from the anchor, capped at the chosen
                    // duration.
                    trackedElapsedSec = Math.min(trackedDurationSec, elapsedInCutSec);
                }

                trackedElapsedUpdatedAtMs = adNow;
                progressBlock.setVisibility(View.VISIBLE);
                updateSmoothProgressUi();

                // The ad path publishes with an empty artwork URL and returns, so the song path
                // below never overwrites ad mode in the same call.
                if (playbackService != null) {
                    playbackService.updatePublishedMetadata(
                            activeIcyMetadata.isHouseSpot ? "Patrocinador Oficial · En Vivo" : "Pausa Comercial · En Vivo",
                            selectedAd != null ? selectedAd.name : "Onair Live",
                            "onair.example · musicnet.example",
                            "",
                            Math.round(trackedDurationSec * 1000.0),
                            Math.round(trackedElapsedSec * 1000.0)
                    );
                }
                return;
            }

            // Leaving ad mode: the ad controller is told the song resumed, the house card is
            // hidden and the album art restored.
            isAdModeActive = false;
            if (adMobController != null) {
                adMobController.onSongResumed();
            }
            houseAdCard.setVisibility(View.GONE);
            albumArtView.setVisibility(View.VISIBLE);
            renderPandoraHeroCoverState();
            songTitleView.setText(activeIcyMetadata.title);
            songArtistView.setText(activeIcyMetadata.artist);
            // While the cover index is not 0, story cards and artwork are left alone so the other
            // cover stays on screen.
            if (storyCardsController != null && pandoraCoverIndex == 0) {
                storyCardsController.updateForTrack(activeIcyMetadata.artist, activeIcyMetadata.title,
                        matchedTrack != null ? matchedTrack.album : "",
                        matchedTrack != null ? matchedTrack.subcategory : "",
                        false, true);
            }
            // Stream artwork wins over the matched server track's; the URL stays empty if neither
            // has one.
            String artworkUrl = "";
            if (!activeIcyMetadata.artworkUrl.isEmpty()) {
                artworkUrl = activeIcyMetadata.artworkUrl;
            } else if (matchedTrack != null) {
                artworkUrl = matchedTrack.albumArtUrl;
            }
            if (pandoraCoverIndex == 0) {
                updateArtworkIfChanged(artworkUrl);
            }

            if (matchedTrack != null) {
                songSubcatView.setText(matchedTrack.subcategory.isEmpty() ? "En Vivo 24/7" : matchedTrack.subcategory);
                // Durations of 3s or less count as unknown and hide the bar.
                if (matchedTrack.durationSec > 3.0) {
                    trackedDurationSec = matchedTrack.durationSec;
                    long songNow = System.currentTimeMillis();
                    long nextMetaEtaMs = playbackService != null ? playbackService.getNextPendingTransitionEtaMs() : -1L;
                    // Example: a 200s song with the next title due in 50s has played 150s. If the
                    // ETA exceeds the duration, the other estimates are used.
                    if (nextMetaEtaMs >= 0 && matchedTrack.durationSec > nextMetaEtaMs / 1000.0) {
                        // The next title is due in etaSec, so the song has played the rest.
                        trackedElapsedSec = Math.max(0.0, matchedTrack.durationSec - nextMetaEtaMs / 1000.0);
                        trackedElapsedUpdatedAtMs = songNow;
                        progressBlock.setVisibility(View.VISIBLE);
                        updateSmoothProgressUi();
                    } else if (activeIcyMetadata.isMidStreamTransition && activeIcyTransitionAtMs > 0
                            && activeIcyMetadata.rawStreamTitle.equals(lastAnchoredIcyRawTitle)) {
                        // The song was joined mid-stream under an existing anchor for the same
                        // title, so elapsed counts from that anchor, capped at the duration.
                        double sinceTransitionSec = Math.max(0.0, (songNow - activeIcyTransitionAtMs) / 1000.0);
                        trackedElapsedSec = Math.min(matchedTrack.durationSec, sinceTransitionSec);
                        trackedElapsedUpdatedAtMs = songNow;
                        progressBlock.setVisibility(View.VISIBLE);
                        updateSmoothProgressUi();
                    } else {
                        // Listener hears the stream late by the server lag plus the local buffer.
                        int lagSec = latestServerNowPlaying != null ? Math.max(0, latestServerNowPlaying.live365LagSec) : 0;
                        double listenerDelaySec = lagSec
                                + (playbackService != null ? playbackService.getBufferedAheadMs() / 1000.0 : 0.0);
                        double estimatedElapsedSec;
                        // Identity comparison: the matched track is not the server's current one,
                        // so the listener still hears an older track. Example: lag 10s plus buffer
                        // 4s gives 14s; the server's current track at 5s leaves 9s, so a 200s song
                        // shows 191s.
                        if (latestServerNowPlaying != null && latestServerNowPlaying.nowPlaying != null
                                && matchedTrack != latestServerNowPlaying.nowPlaying) {
                            double remainingDelaySec = Math.max(0.0,
                                    listenerDelaySec - Math.max(0.0, latestServerNowPlaying.nowPlaying.elapsedSec));
                            estimatedElapsedSec = Math.max(0.0, matchedTrack.durationSec - remainingDelaySec);
                        } else {
                            // Example: the matched track is the server's current one at 30s with a
                            // 14s delay, so 16s has been heard.
                            estimatedElapsedSec = Math.max(0.0, matchedTrack.elapsedSec - listenerDelaySec);
                        }
                        // An estimate past the duration hides the bar instead of showing it full.
                        if (estimatedElapsedSec <= matchedTrack.durationSec) {
                            trackedElapsedSec = estimatedElapsedSec;
                            trackedElapsedUpdatedAtMs = songNow;
                            progressBlock.setVisibility(View.VISIBLE);
                            updateSmoothProgressUi();
                        } else {
                            progressBlock.setVisibility(View.GONE);
                        }
                    }
                } else {
                    progressBlock.setVisibility(View.GONE);
                }
            } else {
                // With no server match the title is treated as a short cut: the kind defaults to
                // sweeper, and the duration is the stream hint above 2s or else 20s.
                String assetKind = activeIcyMetadata.assetKind != null ? activeIcyMetadata.assetKind : "sweeper";
                double cutDurationSec = activeIcyMetadata.adDurationSec > 2.0 ? activeIcyMetadata.adDurationSec : 20.0;
                // A non-song server item with a known duration above 2s overrides that length.
                if (latestServerNowPlaying != null && latestServerNowPlaying.nowPlaying != null
                        && latestServerNowPlaying.nowPlaying.durationSec > 2.0
                        && !"song".equals(latestServerNowPlaying.nowPlaying.assetKind)) {
                    cutDurationSec = latestServerNowPlaying.nowPlaying.durationSec;
                }
                // The mystery flag is checked first, then teaser; anything else is labelled as a
                // sweeper.
                songSubcatView.setText(activeIcyMetadata.isKasemMystery
                        ? AppLang.t(this,
                        "🎙️ Historia del Rock en Vivo · ¿Adivinas la rola?",
                        "🎙️ Live Rock Backstory · Guess What's Next!")
                        : "teaser".equals(assetKind)
                        ? AppLang.t(this, "🔥 Avance / Teaser en Vivo", "🔥 Show Teaser On Air")
                        : AppLang.t(this, "⚡ Corte / Sweeper en Vivo", "⚡ Station ID / Sweeper On Air"));
                long cutNow = System.currentTimeMillis();
                if (activeIcyTransitionAtMs == 0 || !activeIcyMetadata.rawStreamTitle.equals(lastAnchoredIcyRawTitle)) {
                    activeIcyTransitionAtMs = cutNow;
                    lastAnchoredIcyRawTitle = activeIcyMetadata.rawStreamTitle;
                }
                double elapsedInCutSec = Math.max(0.0, (cutNow - activeIcyTransitionAtMs) / 1000.0);
                long nextMetaEtaMs = playbackService != null ? playbackService.getNextPendingTransitionEtaMs() : -1L;
                if (nextMetaEtaMs >= 0) {
                    // Example: 2s into the cut with the next title due in 6s gives max(4, 8) = 8s
                    // duration and 2s elapsed.
                    trackedDurationSec = Math.max(4.0, nextMetaEtaMs / 1000.0 + elapsedInCutSec);
                    trackedElapsedSec = Math.min(trackedDurationSec, elapsedInCutSec);
                } else {
                    trackedDurationSec = cutDurationSec;
                    trackedElapsedSec = Math.min(cutDurationSec, elapsedInCutSec);
                }
                trackedElapsedUpdatedAtMs = cutNow;
                progressBlock.setVisibility(View.VISIBLE);
                updateSmoothProgressUi();
            }

            // The matched album is used only when non-empty; otherwise a default line is shown.
            String albumLine = matchedTrack != null && !matchedTrack.album.isEmpty()
                    ? matchedTrack.album + " · musicnet.example"
                    : "onair.example · musicnet.example";
            if (playbackService != null) {
                // Durations of 3s or less publish 0 for both duration and position.
                long durationMs = trackedDurationSec > 3.0 ? Math.round(trackedDurationSec * 1000.0) : 0L;
                long positionMs = trackedDurationSec > 3.0 ? Math.round(trackedElapsedSec * 1000.0) : 0L;
                playbackService.updatePublishedMetadata(activeIcyMetadata.title, activeIcyMetadata.artist,
                        albumLine, artworkUrl, durationMs, positionMs);
            }
            if (castController != null) {
                castController.updateNowPlaying(activeIcyMetadata.title, activeIcyMetadata.artist, albumLine, artworkUrl);
            }
            return;
        }

        // Reached when nothing is playing or connecting, or no stream metadata exists: leaves ad
        // mode and shows the server's current track. Without server data the labels and progress
        // keep their last values.
        isAdModeActive = false;
        if (adMobController != null) {
            adMobController.onSongResumed();
        }
        houseAdCard.setVisibility(View.GONE);
        albumArtView.setVisibility(View.VISIBLE);
        renderPandoraHeroCoverState();

        // No stream title exists to match, so no track is passed.
        updateUpNextStrip(null);

        if (latestServerNowPlaying != null && latestServerNowPlaying.nowPlaying != null) {
            StationApiRepository.TrackSnapshot current = latestServerNowPlaying.nowPlaying;
            songTitleView.setText(current.title);
            songArtistView.setText(current.artist);
            if (storyCardsController != null && pandoraCoverIndex == 0) {
                storyCardsController.updateForTrack(current.artist, current.title, current.album, current.subcategory, current.live365AdBreak, true);
            }
            songSubcatView.setText(current.subcategory.isEmpty() ? "En Vivo · Toca Play para escuchar" : current.subcategory);
            if (pandoraCoverIndex == 0) {
                updateArtworkIfChanged(current.albumArtUrl);
            }

            // Sync to Google Cast Smart TV!
            if (castController != null && !current.live365AdBreak) {
                String castAlbumLine = current.album != null && !current.album.isEmpty()
                        ? current.album + " · musicnet.example"
                        : "onair.example · musicnet.example";
                castController.updateNowPlaying(current.title, current.artist, castAlbumLine, current.albumArtUrl);
            }

            // Example: a 180s track reporting -3s elapsed shows 0s, and one reporting 200s shows
            // 180s. Durations of 2s or less hide the bar and zero the tracked duration.
            if (current.durationSec > 2.0) {
                trackedDurationSec = current.durationSec;
                double safeElapsedSec = Math.min(current.durationSec, Math.max(0.0, current.elapsedSec));
                trackedElapsedSec = safeElapsedSec;
                trackedElapsedUpdatedAtMs = System.currentTimeMillis();
                progressBlock.setVisibility(View.VISIBLE);
                updateSmoothProgressUi();
            } else {
                progressBlock.setVisibility(View.GONE);
                trackedDurationSec = 0.0;
            }
            return;
        }
    }

    /*
     * Drives the derived parts of the radio now-playing screen: the up-next line, a deduplicated deck
     * of recent tracks shown as a swipeable cover carousel, a rotating house ad card, an interpolated
     * track progress bar and the album art. The methods share state through fields.
     * latestServerNowPlaying and activeIcyMetadata feed the up-next strip and the deck.
     * pandoraCoverIndex decides which track the art, status text and story cards show. isAdModeActive
     * hides the carousel and changes how progress time is computed. The view fields must be assigned
     * before these methods run; only renderPandoraHeroCoverState checks some of them for null.
     */
    // Theme palette for runtime-built widget colors.
    private static final int COLOR_AMBER       = Color.parseColor("#F59E0B");
    /**
     * Muted tints the live status line at carousel index 0, and amber marks a past track being
     * browsed.
     */
    private static final int COLOR_MUTED       = Color.parseColor("#94A3B8");



    // Strict rotation to avoid repeats among sponsors
    private String lastHouseAdKey   = "";


    private void updateUpNextStrip(StationApiRepository.TrackSnapshot nowPlaying) {
        // A mystery flag from either the stream or the server overrides every source, so no next
        // track is revealed.
        if ((activeIcyMetadata != null && activeIcyMetadata.isKasemMystery) ||
            (latestServerNowPlaying != null && latestServerNowPlaying.kasemMysteryActive)) {
            upNextView.setText(AppLang.t(this, "🎙️ Historia del Rock en curso — Siguiente canción oculta (¡Sin spoilers!)", "🎙️ Rock Story on air — Next song hidden (No spoilers!)"));
            upNextView.setVisibility(View.VISIBLE);
            return;
        }

        String upNextSummary = "";

        // Priority 1: pending ICY metadata queued in the playback service
        if (playbackService != null && playbackService.isPlaying()) {
            IcyLiveStreamEngine.IcyMetadata pending = playbackService.getNextPendingMetadata();
            if (pending != null && !pending.isAdBreak && !pending.isKasemMystery && !pending.title.isEmpty()) {
                if (pending.artist.isEmpty()) {
                    upNextSummary = pending.title;
                } else {
                    upNextSummary = pending.artist + " — " + pending.title;
                }
            }
        }

        // Priority 2: Check server tracking queue if local queue is empty
        if (upNextSummary.isEmpty() && latestServerNowPlaying != null && latestServerNowPlaying.nowPlaying != null && nowPlaying != null && nowPlaying != latestServerNowPlaying.nowPlaying) {
            StationApiRepository.TrackSnapshot serverNext = latestServerNowPlaying.nowPlaying;
            String sub = serverNext.subcategory.toLowerCase(java.util.Locale.ROOT);
            if (!serverNext.live365AdBreak && !sub.contains("sweeper") && !sub.contains("commercial") && !serverNext.title.isEmpty()) {
                if (serverNext.artist.isEmpty()) {
                    upNextSummary = serverNext.title;
                } else {
                    upNextSummary = serverNext.artist + " — " + serverNext.title;
                }
            }
        }

        // Pass 3: Finally check the server's summary string if provided
        if (upNextSummary.isEmpty() && latestServerNowPlaying != null && !latestServerNowPlaying.upNextSummary.isEmpty()) {
            upNextSummary = latestServerNowPlaying.upNextSummary;
        }

        // When no source yields a summary, the view keeps its earlier text and visibility.
        if (!upNextSummary.isEmpty()) {
            upNextView.setText(AppLang.t(this, "A continuación: ", "Up next: ") + upNextSummary);
            upNextView.setVisibility(View.VISIBLE);
        }
        // Runs only when no mystery flag is set, because that branch returns earlier; this track
        // is the fallback used by getActivePandoraCoverTrack.
        if (nowPlaying != null) {
            currentLiveProfileTrack = nowPlaying;
        } else if (latestServerNowPlaying != null && latestServerNowPlaying.nowPlaying != null) {
            currentLiveProfileTrack = latestServerNowPlaying.nowPlaying;
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    // Pandora-style horizontal album cover swiper
    // ═════════════════════════════════════════════════════════════════════

    /**
     * Rebuilds the horizontal cover carousel list only if the sequence of playing tracks changes.
     * Reads from the server now-playing payload (nowPlaying and recentHistory), skipping ad breaks,
     * sweepers, commercials, jingles and duplicates.
     */
    private void renderRecentAlbumCoverCarousel() {
        if (latestServerNowPlaying == null) {
            return;
        }
        List<StationApiRepository.TrackSnapshot> decksList = new ArrayList<>();
        Set<String> seenKeys = new HashSet<>();

        // The live track is seeded first so it is always index 0 and its artist/title key blocks
        // repeats of it from history; it is filtered only for ad breaks, not by subcategory.
        if (latestServerNowPlaying.nowPlaying != null && !latestServerNowPlaying.nowPlaying.live365AdBreak) {
            StationApiRepository.TrackSnapshot np = latestServerNowPlaying.nowPlaying;
            seenKeys.add((np.artist + "|" + np.title).toLowerCase(java.util.Locale.ROOT));
            decksList.add(np);
        }

        if (latestServerNowPlaying.recentHistory != null) {
            for (StationApiRepository.TrackSnapshot track : latestServerNowPlaying.recentHistory) {
                if (track == null || track.live365AdBreak) {
                    continue;
                }
                String sub = track.subcategory != null
                        ? track.subcategory.toLowerCase(java.util.Locale.ROOT)
                        : "";
                if (sub.contains("sweeper") || sub.contains("commercial") || sub.contains("jingle")) {
                    continue;
                }
                String key = (track.artist + "|" + track.title).toLowerCase(java.util.Locale.ROOT);
                // The key is recorded before the size check, so duplicates are rejected
                // case-insensitively, and once 25 entries exist further tracks are only marked as
                // seen.
                if (seenKeys.add(key) && decksList.size() < 25) {
                    decksList.add(track);
                }
            }
        }

        if (decksList.isEmpty()) {
            return;
        }

        // The signature keeps original case, for example "A|B;C|D;", so a case-only change in a
        // title still triggers a rebuild even though deduplication ignores case.
        StringBuilder sigBuilder = new StringBuilder();
        for (StationApiRepository.TrackSnapshot track : decksList) {
            sigBuilder.append(track.artist).append('|').append(track.title).append(';');
        }
        String currentSig = sigBuilder.toString();
        if (currentSig.equals(lastRecentCoversSig)) {
            return;
        }
        lastRecentCoversSig = currentSig;
        // Captured before the list is replaced: a viewer on live stays on live, while a viewer
        // browsing history keeps the same index number, which may now point at a different track
        // if the list shifted.
        boolean wasLive = pandoraCoverIndex == 0;
        pandoraCoverItems.clear();
        pandoraCoverItems.addAll(decksList);

        if (wasLive || pandoraCoverIndex >= pandoraCoverItems.size()) {
            pandoraCoverIndex = 0;
        }
        renderPandoraHeroCoverState();
    }

    /**
     * Returns the cover track currently shown; index 0 is the live track, higher indexes are older
     * tracks. Falls back to the live profile track when no cover is available.
     */
    private StationApiRepository.TrackSnapshot getActivePandoraCoverTrack() {
        // The bounds check guards against an index left over from a longer deck.
        if (!pandoraCoverItems.isEmpty()
                && pandoraCoverIndex >= 0
                && pandoraCoverIndex < pandoraCoverItems.size()) {
            return pandoraCoverItems.get(pandoraCoverIndex);
        }
        return currentLiveProfileTrack;
    }

    /** Swipe delta: -1 = newer (toward index 0), +1 = older (toward end of deck). */
    private void stepPandoraCover(int deltaIndex) {
        // Zero or one item leaves nothing to browse. Clamping makes an edge swipe a no-op: with 5
        // items at index 4, a +1 step clamps back to 4 and returns without re-rendering.
        if (pandoraCoverItems.size() <= 1) return;
        int next = pandoraCoverIndex + deltaIndex;
        next = Math.max(0, Math.min(pandoraCoverItems.size() - 1, next));
        if (next == pandoraCoverIndex) return;
        pandoraCoverIndex = next;
        renderPandoraHeroCoverState();
    }

    private void renderPandoraHeroCoverState() {
        if (pandoraCoverNavRow == null || pandoraCoverStatusView == null || pandoraBackLiveBtn == null) return;

        // Ad mode or a deck of one hides navigation; in ad mode the story cards are given blank
        // fields flagged as ad and live.
        if (isAdModeActive || pandoraCoverItems.size() <= 1) {
            pandoraCoverNavRow.setVisibility(View.GONE);
            pandoraBackLiveBtn.setVisibility(View.GONE);
            if (isAdModeActive && storyCardsController != null) {
                storyCardsController.updateForTrack("", "", "", "", true, true);
            }
            return;
        }

        pandoraCoverNavRow.setVisibility(View.VISIBLE);
        // Re-clamped because the deck may have shrunk since the index was last set.
        pandoraCoverIndex = Math.max(0, Math.min(pandoraCoverItems.size() - 1, pandoraCoverIndex));
        StationApiRepository.TrackSnapshot track = pandoraCoverItems.get(pandoraCoverIndex);

        // Prev moves to older tracks and is dimmed at the end of the deck; next moves toward live
        // and is dimmed at index 0.
        pandoraCoverPrevBtn.setAlpha(pandoraCoverIndex + 1 < pandoraCoverItems.size() ? 1f : 0.3f);
        pandoraCoverNextBtn.setAlpha(pandoraCoverIndex > 0 ? 1f : 0.3f);

        if (pandoraCoverIndex == 0) {
            // The count is the number of past tracks; a deck of 6 shows "(5)".
            pandoraCoverStatusView.setText(AppLang.t(this, "● EN VIVO · Desliza ← → (" + (pandoraCoverItems.size() - 1) + ")", "● LIVE · Swipe ← → (" + (pandoraCoverItems.size() - 1) + ")"));
            pandoraCoverStatusView.setTextColor(COLOR_MUTED);
            pandoraBackLiveBtn.setVisibility(View.GONE);
        } else {
            // Shows the distance from live, for example "#2 · Artist — Title" two tracks back.
            pandoraCoverStatusView.setText("#" + pandoraCoverIndex + " · " + track.artist + " — " + track.title);
            pandoraCoverStatusView.setTextColor(COLOR_AMBER);
            pandoraBackLiveBtn.setText(AppLang.t(this, "● Volver a En Vivo", "● Back to Live"));
            pandoraBackLiveBtn.setVisibility(View.VISIBLE);
        }
        // A track without art leaves the previous image in place rather than clearing it.
        if (track.albumArtUrl != null && !track.albumArtUrl.isEmpty()) {
            updateArtworkIfChanged(track.albumArtUrl);
        }
        if (storyCardsController != null) {
            storyCardsController.updateForTrack(
                    track.artist, track.title, track.album, track.subcategory, isAdModeActive || track.live365AdBreak, pandoraCoverIndex == 0);
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    // Monetization & House Ads
    // ═════════════════════════════════════════════════════════════════════

    private List<MonetizationRepository.SponsorItem> buildHouseAdPool() {
        // Server sponsors, when present, replace the four built-in entries; the two in-app entries
        // are always appended, so the pool has at least two items and the modulo rotation never
        // divides by zero.
        List<MonetizationRepository.SponsorItem> ads = new ArrayList<>();
        if (cachedMonetization != null && cachedMonetization.sponsors != null && !cachedMonetization.sponsors.isEmpty()) {
            ads.addAll(cachedMonetization.sponsors);
        } else {
            ads.add(new MonetizationRepository.SponsorItem("mixteca-tax", "Sunrise Business Center · Taxes & Bookkeeping", "PATROCINADOR OFICIAL", "Impuestos IRS, Bookkeeping, ITIN, W-2, 1099 y LLCs en Katy, TX", "Operamos como Sunrise Business Center en Katy, TX. Visita SunriseBusinessCenter.example o SunriseTax.example.", "Agendar Cita ->", "https://sunrisebusinesscenter.example", 0));
            ads.add(new MonetizationRepository.SponsorItem("texas-aca", "Texas ACA Health Insurance", "SEGUROS DE SALUD TX", "Planes Obamacare (ACA) y Medicare con subsidio federal", "Ingresa tu código postal (ZIP) e inicia tu inscripción directa en HealthSherpa.", "Cotizar con mi ZIP ->", "https://www.healthsherpa.com/marketplace/zip_code?_agent_id=AGENT_ID_PLACEHOLDER&ljs=es-MX", 0));
            ads.add(new MonetizationRepository.SponsorItem("american-fax", "FaxPoint.example Cloud Fax", "CLOUD FAX IRS & LEGAL", "Envía y recibe faxes directo al IRS desde tu celular", "Sin máquina de fax · Confirmación PDF instantánea en todo EE.UU.", "Enviar Fax Ahora ->", "https://faxpoint.example", 0));
            ads.add(new MonetizationRepository.SponsorItem("katy-ron", "Sunrise Remote Online Notary", "NOTARÍA REMOTA TEXAS", "Notario Público de Texas 100% en línea, válido en todo EE.UU.", "Firma poderes y documentos legales desde EE.UU., México o el extranjero.", "Notarizar en Línea ->", "https://sunrisetax.example/notary", 0));
        }
        ads.add(new MonetizationRepository.SponsorItem("house-revista", "Revista RockSemanal.example", "REVISTA SEMANAL", "Edición semanal de conciertos, entrevistas y el chisme del rock", "Lee todos los artículos de la semana directo aquí en la app.", "Leer Revista ->", "vivarock://tab/magazine", 0));
        ads.add(new MonetizationRepository.SponsorItem("house-advertise", "Anúnciate en Radio Estelar", "ESPACIO PUBLICITARIO", "Escucha tu negocio 24/7 en Houston, Katy, Alexa y Apps móviles", "Spots producidos en español + tarjeta fija en la app desde $49.", "Ver Paquetes ->", "vivarock://tab/advertise", 0));
        return ads;
    }

    private MonetizationRepository.SponsorItem selectHouseAdForSpot(String mappedSpotKey) {
        String spotKey = mappedSpotKey == null ? "" : mappedSpotKey.trim();
        // Repeated calls for the same spot return the same ad and do not advance the rotation.
        if (currentHouseAd != null && spotKey.equals(lastHouseAdKey)) {
            return currentHouseAd;
        }
        lastHouseAdKey = spotKey;

        List<MonetizationRepository.SponsorItem> ads = buildHouseAdPool();
        MonetizationRepository.SponsorItem match = null;
        String lowerSpot = spotKey.toLowerCase(Locale.ROOT);

        // Branches are checked in order with substring tests and the first hit wins, so a key
        // containing both "fax" and "tax" maps to the fax sponsor, and any key containing "ron" or
        // "aca" inside a longer word also matches those branches.
        if (lowerSpot.contains("americanfax") || lowerSpot.contains("fax")) {
            match = findSponsorByKeyword(ads, "americanfax", "fax");
        } else if (lowerSpot.contains("notar") || lowerSpot.contains("ron")) {
            match = findSponsorByKeyword(ads, "notar", "ron");
        } else if (lowerSpot.contains("aca") || lowerSpot.contains("obamacare") || lowerSpot.contains("salud") || lowerSpot.contains("health")) {
            match = findSponsorByKeyword(ads, "aca", "health", "salud");
        } else if (lowerSpot.contains("mixteca") || lowerSpot.contains("tax") || lowerSpot.contains("impuesto")) {
            match = findSponsorByKeyword(ads, "mixteca", "tax");
        } else if (lowerSpot.contains("revista") || lowerSpot.contains("magazine") || lowerSpot.contains("rockenespanol")) {
            match = findSponsorByKeyword(ads, "revista", "rockenespanol");
        } else if (lowerSpot.contains("anunci") || lowerSpot.contains("patrocin")) {
            match = findSponsorByKeyword(ads, "anunci", "advertise");
        }

        // With no keyword match the pool is cycled: with 6 ads and index 5, ad 5 is shown and the
        // index wraps to 0.
        if (match != null) {
            currentHouseAd = match;
        } else {
            currentHouseAd = ads.get(houseAdRotationIndex % ads.size());
            houseAdRotationIndex = (houseAdRotationIndex + 1) % ads.size();
        }
        return currentHouseAd;
    }

    private MonetizationRepository.SponsorItem findSponsorByKeyword(List<MonetizationRepository.SponsorItem> ads, String... keywords) {
        // Returns the first ad in pool order whose id, name, headline or URL contains any keyword,
        // lower-cased; pool order settles ties between sponsors.
        for (MonetizationRepository.SponsorItem ad : ads) {
            String searchable = (ad.id + " " + ad.name + " " + ad.headline + " " + ad.url).toLowerCase(Locale.ROOT);
            for (String kw : keywords) {
                if (searchable.contains(kw)) {
                    return ad;
                }
            }
        }
        return null;
    }

    private void bindHouseAdCard(MonetizationRepository.SponsorItem ad) {
        // headline, copy and cta are read with isEmpty, so they must be non-null; empty headline
        // or copy hides its view, and an empty cta gets a default label.
        if (ad == null) return;

        String badge = ad.badge != null && !ad.badge.isEmpty() ? ad.badge : "PATROCINADOR OFICIAL";
        houseAdBadgeView.setText("ANUNCIO · " + badge);
        houseAdNameView.setText(ad.name);
        houseAdHeadlineView.setText(ad.headline);
        houseAdHeadlineView.setVisibility(ad.headline.isEmpty() ? View.GONE : View.VISIBLE);

        houseAdCopyView.setText(ad.copy);
        houseAdCopyView.setVisibility(ad.copy.isEmpty() ? View.GONE : View.VISIBLE);

        houseAdCtaBtn.setText(ad.cta.isEmpty() ? "Visitar ->" : ad.cta);
    }

    private void onHouseAdClicked() {
        // With no ad chosen, the click falls back to tab 3.
        if (currentHouseAd == null) {
            selectTab(3);
            return;
        }
        String targetUrl = currentHouseAd.url == null ? "" : currentHouseAd.url.trim();
        // In-app scheme URLs switch tabs instead of leaving the app, so these entries return
        // before click tracking.
        if ("vivarock://tab/magazine".equalsIgnoreCase(targetUrl)) {
            selectTab(1);
            return;
        }
        if ("vivarock://tab/advertise".equalsIgnoreCase(targetUrl)) {
            selectTab(3);
            return;
        }
        // Clicks are reported only for ads with a non-empty id that does not start with "house-";
        // the built-in fallback sponsors are still reported.
        if (!currentHouseAd.id.isEmpty() && !currentHouseAd.id.startsWith("house-")) {
            monetizationRepo.trackSponsorClickAsync(currentHouseAd.id);
        }
        openExternalUrl(targetUrl);
    }

    // ═════════════════════════════════════════════════════════════════════
    // UI Refresher
    // ═════════════════════════════════════════════════════════════════════

    private void updateSmoothProgressUi() {
        // Durations of 3 seconds or less are treated as unknown, so the bar is left as is; the
        // hidden block is also skipped.
        if (trackedDurationSec <= 3d) return;
        if (progressBlock.getVisibility() != View.VISIBLE) return;

        long now = System.currentTimeMillis();
        // Extrapolates from the snapshot: elapsed 100 at the last update, duration 240 and 2.5 s
        // of wall time gives elapsed 102.5 and remaining 137.5.
        double deltaSec = (now - trackedElapsedUpdatedAtMs) / 1000d;
        double elapsed = Math.min(trackedDurationSec, Math.max(0d, trackedElapsedSec + deltaSec));
        double remaining = Math.max(0d, trackedDurationSec - elapsed);

        if (playbackService != null && playbackService.isPlaying()) {
            // A non-negative ETA to the next queued metadata change is the time left in what the
            // listener actually hears, so it overrides the estimate.
            long livePendingEtaMs = playbackService.getNextPendingTransitionEtaMs();
            if (livePendingEtaMs >= 0) {
                double liveRemainingSec = livePendingEtaMs / 1000d;
                // During ads the length is unknown, so it is stretched to elapsed plus ETA, at
                // least 5 s: elapsed 30 with a 15000 ms ETA gives duration 45 and remaining 15.
                if (isAdModeActive) {
                    trackedDurationSec = Math.max(5d, elapsed + liveRemainingSec);
                    remaining = liveRemainingSec;
                    elapsed = Math.max(0d, trackedDurationSec - remaining);
                } else if (liveRemainingSec <= trackedDurationSec) {
                    remaining = liveRemainingSec;
                    elapsed = Math.max(0d, trackedDurationSec - remaining);
                }
                // Rebases the snapshot to now so the next tick extrapolates from the corrected
                // value.
                trackedElapsedSec = elapsed;
                trackedElapsedUpdatedAtMs = now;
            }
        }

        // The bar runs on a 0 to 1000 scale; 102.5 of 240 seconds gives 427.
        int progress = (int) Math.round((elapsed / Math.max(1d, trackedDurationSec)) * 1000d);
        trackProgressBar.setProgress(Math.max(0, Math.min(1000, progress)));
        trackTimeElapsedView.setText(StationApiRepository.formatDuration(elapsed));
        trackTimeRemainingView.setText("-" + StationApiRepository.formatDuration(remaining));
        // Story cards follow playback time only on the live cover outside ads, because a browsed
        // past track is not playing.
        if (!isAdModeActive && pandoraCoverIndex == 0 && storyCardsController != null) {
            storyCardsController.updateElapsedSec(elapsed);
        }
    }

    private void updateArtworkIfChanged(String artworkUrl) {
        String safeUrl = artworkUrl == null ? "" : artworkUrl.trim();
        // The URL is recorded before loading, so a failed load is not retried until a different
        // URL arrives; an empty URL shows the launcher icon immediately.
        if (safeUrl.equals(currentArtworkUrl)) return;
        currentArtworkUrl = safeUrl;
        if (safeUrl.isEmpty()) {
            albumArtView.setImageResource(R.mipmap.ic_launcher);
            return;
        }
        final String expectedUrl = safeUrl;
        stationRepo.loadImageAsync(safeUrl, 512, bitmap -> {
            // A slower earlier load finishing after a newer request is ignored, as is any result
            // after the activity is finishing or destroyed; a null bitmap falls back to the
            // launcher icon.
            if (isDestroyed() || isFinishing() || !expectedUrl.equals(currentArtworkUrl)) return;
            if (bitmap != null) {
                albumArtView.setImageBitmap(bitmap);
            } else {
                albumArtView.setImageResource(R.mipmap.ic_launcher);
            }
        });
    }

    /*
     * Builds the main screen's views in code: a sponsor ribbon, a rotating promo strip, scrollable
     * Sponsors and Advertise overlays, and a bottom bar with four tab labels and a compact play
     * button. Each builder stores the views it creates in fields. applyLanguageUi then rewrites their
     * text in Spanish or English, skipping any field that is still null. selectTab shows one of four
     * scroll views, using the same index order as the tab buttons (0 Live, 1 Magazine, 2 Sponsors, 3
     * Advertise), and logs a screen view. The builders must run before selectTab, which uses the
     * scroll views, promo strip and tab buttons without null checks.
     */



    /**
     * Builds the ribbon with an empty badge and an empty title, both kept in fields. Only
     * applyLanguageUi writes the badge label; nothing in this method sets the title.
     */
    private LinearLayout buildPresentedRibbon() {
        LinearLayout ribbon = new LinearLayout(this);
        ribbon.setOrientation(LinearLayout.HORIZONTAL);
        ribbon.setGravity(Gravity.CENTER_VERTICAL);
        ribbon.setPadding(dp(12), dp(8), dp(12), dp(8));
        ribbon.setBackgroundColor(Color.parseColor("#161224"));

        presentedBadgeView = new TextView(this);
        presentedBadgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        presentedBadgeView.setTypeface(Typeface.DEFAULT_BOLD);
        presentedBadgeView.setTextColor(COLOR_BG);
        presentedBadgeView.setPadding(dp(8), dp(3), dp(8), dp(3));
        presentedBadgeView.setBackground(makeRoundedBg(COLOR_AMBER, dp(10), 0, 0));
        LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        badgeLp.rightMargin = dp(8);
        ribbon.addView(presentedBadgeView, badgeLp);

        presentedTitleView = new TextView(this);
        presentedTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        presentedTitleView.setTextColor(COLOR_TEXT);
        presentedTitleView.setMaxLines(1);
        presentedTitleView.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 gives the title all the width left after the badge and the
        // arrow. A long title is therefore cut with an ellipsis instead of pushing the arrow out
        // of the row.
        LinearLayout.LayoutParams ptLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        ribbon.addView(presentedTitleView, ptLp);

        TextView tapHint = new TextView(this);
        tapHint.setText("↗");
        tapHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tapHint.setTypeface(Typeface.DEFAULT_BOLD);
        tapHint.setTextColor(COLOR_AMBER);
        tapHint.setPadding(dp(8), 0, 0, 0);
        ribbon.addView(tapHint);
        return ribbon;
    }

    /**
     * Builds the strip with an empty badge and text, kept in fields for whatever fills them per
     * ticker entry. The "Ver ->" call-to-action stays untranslated here and in applyLanguageUi.
     */
    private LinearLayout buildPromoStrip() {
        LinearLayout strip = new LinearLayout(this);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        strip.setGravity(Gravity.CENTER_VERTICAL);
        strip.setPadding(dp(12), dp(8), dp(12), dp(8));
        strip.setBackgroundColor(COLOR_SURFACE);

        promoBadgeView = new TextView(this);
        promoBadgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        promoBadgeView.setTypeface(Typeface.DEFAULT_BOLD);
        promoBadgeView.setTextColor(COLOR_TEXT);
        promoBadgeView.setPadding(dp(7), dp(3), dp(7), dp(3));
        promoBadgeView.setBackground(makeRoundedBg(COLOR_CRIMSON, dp(8), 0, 0));
        LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        badgeLp.rightMargin = dp(8);
        strip.addView(promoBadgeView, badgeLp);

        promoTextView = new TextView(this);
        promoTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        promoTextView.setTextColor(COLOR_TEXT);
        promoTextView.setMaxLines(1);
        promoTextView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        strip.addView(promoTextView, textLp);

        TextView cta = new TextView(this);
        cta.setText("Ver ->");
        cta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        cta.setTypeface(Typeface.DEFAULT_BOLD);
        cta.setTextColor(COLOR_AMBER);
        cta.setPadding(dp(8), 0, 0, 0);
        strip.addView(cta);

        // The whole strip is the tap target. There are three outcomes: go to the Advertise tab
        // (index 3), record a sponsor click and open the URL, or open the URL only.
        strip.setOnClickListener(v -> {
            if (tickerItems.isEmpty()) {
                selectTab(3);
                return;
            }
            // The modulo keeps the lookup in range even if the list shrank after tickerIndex
            // advanced. For example, tickerIndex 5 with 3 items selects item 2.
            PromoTickerItem current = tickerItems.get(tickerIndex % tickerItems.size());
            if (current.opensAdvertiseTab) {
                selectTab(3);
                return;
            }
            // A click is recorded only when the sponsor id is non-null and non-empty. The URL is
            // opened either way, by openExternalUrl.
            if (current.sponsorId != null && !current.sponsorId.isEmpty()) {
                monetizationRepo.trackSponsorClickAsync(current.sponsorId);
            }
            openExternalUrl(current.url);
        });

        return strip;
    }

    /**
     * Builds the Sponsors overlay: a header row (title, language pill, refresh), a search box, and
     * an empty list container. renderSponsorsOverlay is responsible for filling the container.
     */
    private ScrollView buildSponsorsOverlay() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(COLOR_BG);
        // Fill-viewport stretches the column to the screen height, so the dark background still
        // covers the screen when the list is short or empty.
        scroll.setFillViewport(true);

        sponsorsCol = new LinearLayout(this);
        sponsorsCol.setOrientation(LinearLayout.VERTICAL);
        sponsorsCol.setPadding(dp(16), dp(16), dp(16), dp(24));

        LinearLayout headerRow = new LinearLayout(this);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);

        sponsorsHeadingView = new TextView(this);
        sponsorsHeadingView.setText(AppLang.t(this, "Patrocinadores y Conciertos", "Sponsors & Concerts"));
        sponsorsHeadingView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        sponsorsHeadingView.setTypeface(Typeface.DEFAULT_BOLD);
        sponsorsHeadingView.setTextColor(COLOR_TEXT);
        LinearLayout.LayoutParams headingLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        headerRow.addView(sponsorsHeadingView, headingLp);

        sponsorsLangBtn = makeLangTogglePill();
        LinearLayout.LayoutParams langLpS = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // The right margin separates the pill from the refresh button that follows in the same
        // row.
        langLpS.rightMargin = dp(6);
        headerRow.addView(sponsorsLangBtn, langLpS);

        sponsorsRefreshBtn = new TextView(this);
        sponsorsRefreshBtn.setText(AppLang.t(this, "Actualizar", "Refresh"));
        sponsorsRefreshBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        sponsorsRefreshBtn.setTypeface(Typeface.DEFAULT_BOLD);
        sponsorsRefreshBtn.setTextColor(COLOR_AMBER);
        sponsorsRefreshBtn.setPadding(dp(12), dp(6), dp(12), dp(6));
        sponsorsRefreshBtn.setBackground(makeRoundedBg(COLOR_CARD, dp(12), dp(1), COLOR_BORDER));
        // Refresh calls loadMonetizationData again on each tap. Nothing here prevents overlapping
        // loads.
        sponsorsRefreshBtn.setOnClickListener(v -> loadMonetizationData());
        headerRow.addView(sponsorsRefreshBtn);

        sponsorsCol.addView(headerRow);

        sponsorSearchInput = new EditText(this);
        // The hint starts in Spanish only. applyLanguageUi replaces it with the localized wording,
        // which is why sponsorSearchInput is a field.
        sponsorSearchInput.setHint("Buscar patrocinadores o conciertos (sin acentos ok)...");
        sponsorSearchInput.setHintTextColor(COLOR_MUTED);
        sponsorSearchInput.setTextColor(COLOR_TEXT);
        sponsorSearchInput.setSingleLine(true);
        sponsorSearchInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        sponsorSearchInput.setPadding(dp(14), dp(10), dp(14), dp(10));
        sponsorSearchInput.setBackground(makeRoundedBg(COLOR_SURFACE, dp(10), dp(1), COLOR_BORDER));
        sponsorSearchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Rerenders the list on every character change, not after editing ends. Each keystroke
            // therefore filters again against the new sponsorQuery.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                sponsorQuery = s == null ? "" : s.toString();
                renderSponsorsOverlay();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        searchLp.topMargin = dp(12);
        searchLp.bottomMargin = dp(14);
        sponsorsCol.addView(sponsorSearchInput, searchLp);

        sponsorsListContainer = new LinearLayout(this);
        sponsorsListContainer.setOrientation(LinearLayout.VERTICAL);
        sponsorsCol.addView(sponsorsListContainer);

        scroll.addView(sponsorsCol);
        return scroll;
    }

    /**
     * Builds the Advertise overlay with its own language pill, a localized heading and subline,
     * and an empty container held in advertiseListContainer for later content.
     */
    private ScrollView buildAdvertiseOverlay() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(COLOR_BG);
        scroll.setFillViewport(true);

        advertiseCol = new LinearLayout(this);
        advertiseCol.setOrientation(LinearLayout.VERTICAL);
        advertiseCol.setPadding(dp(16), dp(16), dp(16), dp(24));

        LinearLayout advHeader = new LinearLayout(this);
        advHeader.setOrientation(LinearLayout.HORIZONTAL);
        advHeader.setGravity(Gravity.CENTER_VERTICAL);
        advertiseHeadingView = new TextView(this);
        advertiseHeadingView.setText(AppLang.t(this, "Anúnciate en Viva Rock Radio", "Advertise on Viva Rock Radio"));
        advertiseHeadingView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        advertiseHeadingView.setTypeface(Typeface.DEFAULT_BOLD);
        advertiseHeadingView.setTextColor(COLOR_TEXT);
        // Zero width with weight 1 lets the heading take the space left after the pill, keeping
        // the pill at the row's right edge.
        advHeader.addView(advertiseHeadingView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        advertiseLangBtn = makeLangTogglePill();
        advHeader.addView(advertiseLangBtn);
        advertiseCol.addView(advHeader);

        advertiseSubView = new TextView(this);
        advertiseSubView.setText(AppLang.t(this,
                "Impulsa tu negocio 24/7 en radio digital y app móvil en Houston, Katy y todo Texas.",
                "Promote your business 24/7 on digital radio and mobile apps across Houston, Katy, and Texas."));
        advertiseSubView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        advertiseSubView.setTextColor(COLOR_MUTED);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        subLp.topMargin = dp(6);
        subLp.bottomMargin = dp(14);
        advertiseCol.addView(advertiseSubView, subLp);

        advertiseListContainer = new LinearLayout(this);
        advertiseListContainer.setOrientation(LinearLayout.VERTICAL);
        advertiseCol.addView(advertiseListContainer);

        scroll.addView(advertiseCol);
        return scroll;
    }

    /**
     * Builds the bottom bar. It has four equally weighted tab labels, in the index order selectTab
     * expects, followed by a compact play button.
     */
    private LinearLayout buildBottomNav() {
        LinearLayout nav = new LinearLayout(this);
        nav.setOrientation(LinearLayout.HORIZONTAL);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        nav.setBackgroundColor(Color.parseColor("#11111B"));
        nav.setPadding(dp(4), dp(6), dp(4), dp(6));

        // These arrays must match the ones in applyLanguageUi in order and count. That method only
        // relabels when there are exactly four buttons.
        String[] tabLabels = AppLang.isEn(this)
                ? new String[]{"Live", "Magazine", "Sponsors", "Advertise"}
                : new String[]{"En Vivo", "Revista", "Patrocinios", "Anúnciate"};
        tabButtons = new TextView[tabLabels.length];
        for (int i = 0; i < tabLabels.length; i++) {
            TextView t = new TextView(this);
            t.setText(tabLabels[i]);
            t.setGravity(Gravity.CENTER);
            t.setSingleLine(true);
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            t.setTypeface(Typeface.DEFAULT_BOLD);
            t.setPadding(dp(4), dp(10), dp(4), dp(10));
            // A final copy of the loop index is needed for the lambda, so each button passes its
            // own position to selectTab.
            final int index = i;
            t.setOnClickListener(v -> selectTab(index));
            tabButtons[i] = t;
            nav.addView(t, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        quickNavPlayBtn = new TextView(this);
        quickNavPlayBtn.setText("▶");
        quickNavPlayBtn.setGravity(Gravity.CENTER);
        quickNavPlayBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        quickNavPlayBtn.setTypeface(Typeface.DEFAULT_BOLD);
        quickNavPlayBtn.setTextColor(COLOR_TEXT);
        quickNavPlayBtn.setPadding(dp(12), dp(8), dp(12), dp(8));
        quickNavPlayBtn.setBackground(makeRoundedBg(COLOR_CRIMSON, dp(10), 0, 0));
        // Starts hidden. selectTab shows it on every tab except Live, so playback can be toggled
        // from the other tabs.
        quickNavPlayBtn.setVisibility(View.GONE);
        quickNavPlayBtn.setOnClickListener(v -> toggleLivePlayback());
        LinearLayout.LayoutParams quickNavLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        quickNavLp.leftMargin = dp(6);
        quickNavLp.rightMargin = dp(4);
        nav.addView(quickNavPlayBtn, quickNavLp);
        return nav;
    }

    /**
     * Each call returns a new pill. The Sponsors and Advertise overlays hold separate instances,
     * and every pill shares the same toggle handler.
     */
    private TextView makeLangTogglePill() {
        TextView pill = new TextView(this);
        pill.setText(AppLang.togglePillLabel(this));
        pill.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        pill.setTypeface(Typeface.DEFAULT_BOLD);
        pill.setTextColor(Color.parseColor("#FDE68A"));
        pill.setPadding(dp(10), dp(5), dp(10), dp(5));
        pill.setBackground(makeRoundedBg(Color.parseColor("#0F172A"), dp(16), dp(1), COLOR_AMBER));
        pill.setOnClickListener(v -> toggleAppLanguage());
        return pill;
    }

    /**
     * Flips the stored language first, so every AppLang lookup inside applyLanguageUi reads the
     * new choice.
     */
    private void toggleAppLanguage() {
        AppLang.toggle(this);
        applyLanguageUi();
    }

    /**
     * Rewrites all language-dependent text from the current AppLang setting. Null checks let it
     * run before or after any builder. The tab labels are updated in place, and their click
     * listeners are kept.
     */
    private void applyLanguageUi() {
        String pillLabel = AppLang.togglePillLabel(this);
        // Force EN/ES on every pill every time (each overlay builds its own instance).
        if (langToggleBtn != null) {
            langToggleBtn.setText(pillLabel);
        }
        if (appUpdateHelper != null) {
            appUpdateHelper.refreshLanguage();
        }
        if (presentedBadgeView != null) {
            presentedBadgeView.setText(AppLang.t(this, "PRESENTADO POR", "PRESENTED BY"));
        }
        if (sponsorsLangBtn != null) {
            sponsorsLangBtn.setText(pillLabel);
        }
        if (advertiseLangBtn != null) {
            advertiseLangBtn.setText(pillLabel);
        }
        // Only the presence of the subtitle view is checked here. The text itself comes from
        // updateLiveShowSublineUi, not from a string in this method.
        if (brandSubtitleView != null) {
            updateLiveShowSublineUi();
        }
        if (networkBadge != null) {
            networkBadge.setText(AppLang.t(this, "SIN RED", "OFFLINE"));
        }
        if (jukeboxBtn != null) {
            jukeboxBtn.setText(AppLang.t(this, "🎵  JUKEBOX", "🎵  JUKEBOX"));
        }
        if (revistaShortcutBtn != null) {
            revistaShortcutBtn.setText(AppLang.t(this,
                    "📰  Abrir Revista Rock en Español (Ediciones y Artículos)",
                    "📰  Open Rock en Español Magazine (English Edition)"));
        }
        // Priority is playing, then connecting, then idle. For example, lastIsPlayingState false
        // and lastIsConnectingState true gives the connecting label.
        if (playPauseBtn != null) {
            if (lastIsPlayingState) {
                playPauseBtn.setText(AppLang.t(this, "❚❚  PAUSAR EN VIVO", "❚❚  PAUSE LIVE"));
            } else if (lastIsConnectingState) {
                playPauseBtn.setText(AppLang.t(this, "⏳  CONECTANDO...", "⏳  CONNECTING..."));
            } else {
                playPauseBtn.setText(AppLang.t(this, "▶  ESCUCHAR EN VIVO", "▶  LISTEN LIVE"));
            }
        }
        // The length check guards the fixed loop bound of 4 and the four-element label array.
        if (tabButtons != null && tabButtons.length == 4) {
            String[] tl = AppLang.isEn(this)
                    ? new String[]{"Live", "Magazine", "Sponsors", "Advertise"}
                    : new String[]{"En Vivo", "Revista", "Patrocinios", "Anúnciate"};
            for (int i = 0; i < 4; i++) {
                if (tabButtons[i] != null) {
                    tabButtons[i].setText(tl[i]);
                }
            }
        }
        if (sponsorsHeadingView != null) {
            sponsorsHeadingView.setText(AppLang.t(this, "Patrocinadores y Conciertos", "Sponsors & Concerts"));
        }
        if (sponsorsRefreshBtn != null) {
            sponsorsRefreshBtn.setText(AppLang.t(this, "Actualizar", "Refresh"));
        }
        if (sponsorSearchInput != null) {
            sponsorSearchInput.setHint(AppLang.t(this,
                    "Buscar patrocinadores o conciertos (sin acentos ok)...",
                    "Search sponsors or concerts (no accents needed)..."));
        }
        if (advertiseHeadingView != null) {
            advertiseHeadingView.setText(AppLang.t(this, "Anúnciate en Viva Rock Radio", "Advertise on Viva Rock Radio"));
        }
        if (advertiseSubView != null) {
            advertiseSubView.setText(AppLang.t(this,
                    "Impulsa tu negocio 24/7 en radio digital y app móvil en Houston, Katy y todo Texas.",
                    "Promote your business 24/7 on digital radio and mobile apps across Houston, Katy, and Texas."));
        }
        // These calls and the ones below run with no null guard at this level. Each of them must
        // therefore tolerate being called before its views exist.
        renderPandoraHeroCoverState();
        if (magazineController != null) {
            magazineController.applyLanguage();
        }
        if (storyCardsController != null) {
            storyCardsController.applyLanguage();
        }
        if (liveScheduleController != null) {
            liveScheduleController.applyLanguage();
        }
        syncCompanionCardUi();
        renderDedicationsCard(true);
        if (castController != null) {
            castController.applyLanguage();
        }
    }

    /**
     * Makes exactly one overlay visible and restyles the tabs. It needs all four scroll views,
     * promoStrip and tabButtons to be built already.
     */
    private void selectTab(int index) {
        activeTab = index;
        // Analytics always uses these fixed Spanish names, whatever the UI language. An index
        // outside 0..3 skips the event, but the visibility and styling below still run.
        String[] tabNames = {"En Vivo", "Revista", "Patrocinios", "Anunciate"};
        if (index >= 0 && index < tabNames.length) {
            AnalyticsTracker.track(this, "screen_view", Collections.singletonMap("screen_name", tabNames[index]));
        }
        // For example, selectTab(2) shows only sponsorsScroll, hides the promo strip, shows the
        // quick play button, and highlights the third tab. An out-of-range index hides all four
        // overlays.
        livePlayerScroll.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        magazineScroll.setVisibility(index == 1 ? View.VISIBLE : View.GONE);
        sponsorsScroll.setVisibility(index == 2 ? View.VISIBLE : View.GONE);
        advertiseScroll.setVisibility(index == 3 ? View.VISIBLE : View.GONE);

        // The strip needs three things at once: the Live tab, at least one ticker item, and
        // portrait mode.
        promoStrip.setVisibility((index == 0 && !tickerItems.isEmpty() && !isLandscapeMode) ? View.VISIBLE : View.GONE);
        if (quickNavPlayBtn != null) {
            quickNavPlayBtn.setVisibility(index == 0 ? View.GONE : View.VISIBLE);
        }

        // The selected tab gets light text and a freshly created rounded background. Every other
        // tab gets muted text and no background, so only one tab is ever highlighted.
        for (int i = 0; i < tabButtons.length; i++) {
            boolean selected = i == index;
            tabButtons[i].setTextColor(selected ? COLOR_TEXT : COLOR_MUTED);
            tabButtons[i].setBackground(selected ? makeRoundedBg(COLOR_CRIMSON, dp(10), 0, 0) : null);
        }
    }



    private void loadMonetizationData() {
        // Placeholders go in before the fetch starts, so on a retry the error cards are replaced
        // right away.
        showLoadingPlaceholders();
        monetizationRepo.fetchAsync(new MonetizationRepository.Callback() {
            @Override
            public void onSuccess(MonetizationRepository.MonetizationData data) {
                // The activity may have closed while the fetch was running, and touching its views
                // then would act on a dead screen.
                if (isDestroyed() || isFinishing()) return;
                cachedMonetization = data;
                if (adMobController != null) adMobController.onConfigUpdated(data.adMobConfig);
                if (magazineController != null) {
                    magazineController.updateMonetization(data.adMobConfig, data.musicAffiliates);
                }
                if (musicProfileDialog != null) {
                    musicProfileDialog.updateMonetization(data.adMobConfig, data.musicAffiliates);
                }
                // Each of these views is rebuilt from the same fresh data. The sponsor list also
                // rebinds here, so an active search is applied again to the new catalog.
                bindPresentedBy(data.presentedBy, data.sponsors);
                rebuildPromoTicker(data);
                renderSponsorsOverlay();
                renderAdvertiseOverlay();
            }

            @Override
            public void onError(String reason) {
                if (isDestroyed() || isFinishing()) return;
                // On failure only the lists change. The ribbon and ticker keep whatever they last
                // showed.
                renderRetryState(reason);
            }
        });
    }

    private void bindPresentedBy(MonetizationRepository.PresentedBy presentedBy,
                                 List<MonetizationRepository.SponsorItem> sponsors) {
        // The ribbon is hidden when there is no sponsor, when it is disabled or when the name is
        // empty. Name and tagline are assumed non-null here.
        if (presentedBy == null || !presentedBy.enabled || presentedBy.name.isEmpty()) {
            presentedRibbon.setVisibility(View.GONE);
            return;
        }
        // The badge uses the server label, or a default Spanish label when that is missing or
        // empty. It is passed to AppLang.t together with an English alternative.
        presentedBadgeView.setText(AppLang.t(this,
                presentedBy.label != null && !presentedBy.label.isEmpty() ? presentedBy.label : "PRESENTADO POR",
                "PRESENTED BY"));
        // With a tagline the title becomes "name · tagline". Without one it is just the name.
        presentedTitleView.setText(presentedBy.tagline.isEmpty()
                ? presentedBy.name
                : (presentedBy.name + " · " + presentedBy.tagline));
        String sponsorId = "";
        // Finds the sponsor record behind the ribbon by URL or by name, ignoring case, so the
        // click can be tracked. The first match wins. With no match the ID stays empty, and clicks
        // open the URL without being tracked.
        for (MonetizationRepository.SponsorItem sponsor : sponsors) {
            if (sponsor.url.equalsIgnoreCase(presentedBy.url)
                    || sponsor.name.equalsIgnoreCase(presentedBy.name)) {
                sponsorId = sponsor.id;
                break;
            }
        }
        final String finalSponsorId = sponsorId;
        presentedRibbon.setOnClickListener(v -> {
            if (!finalSponsorId.isEmpty()) monetizationRepo.trackSponsorClickAsync(finalSponsorId);
            openExternalUrl(presentedBy.url);
        });
        presentedRibbon.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the ticker in a fixed order: all sponsors, then all affiliate links, then a single
     * advertise entry. Because that last entry is always added, the list has at least one item
     * after a rebuild.
     */
    private void rebuildPromoTicker(MonetizationRepository.MonetizationData data) {
        tickerItems.clear();
        for (MonetizationRepository.SponsorItem sponsor : data.sponsors) {
            // For example, name "Café Luna" with headline "2x1 hoy" gives "Café Luna — 2x1 hoy".
            // With an empty headline the text is just the name.
            String text = sponsor.name + (sponsor.headline.isEmpty() ? "" : " — " + sponsor.headline);
            tickerItems.add(new PromoTickerItem(sponsor.badge, text, sponsor.url, sponsor.id, false));
        }
        for (MonetizationRepository.AffiliateLink affiliate : data.affiliateLinks) {
            tickerItems.add(new PromoTickerItem(affiliate.provider.toUpperCase(),
                    affiliate.label, affiliate.url, "", false));
        }
        // Lowest price among available slots that cost more than zero, capped at 99. For prices
        // 150, 49 and 0, the result is 49. If no slot costs under 99, the entry says 99.
        int precioDesde = 99;
        for (MonetizationRepository.SponsorSlot slot : data.sponsorSlots) {
            if (slot.isAvailable() && slot.priceUsd > 0 && slot.priceUsd < precioDesde) {
                precioDesde = slot.priceUsd;
            }
        }
        tickerItems.add(new PromoTickerItem("ANÚNCIATE",
                "Patrocina tu marca en Onda Sonora FM desde $" + precioDesde + "/mes", "", "", true));
        // Restarts rotation at the first item, because the old index may not point at the same
        // entry in the new list.
        tickerIndex = 0;
        bindCurrentTicker();
        promoStrip.setVisibility(activeTab == 0 && !tickerItems.isEmpty() && !isLandscapeMode
                ? View.VISIBLE : View.GONE);
    }

    private void bindCurrentTicker() {
        if (tickerItems.isEmpty()) return;
        // The modulo keeps any non-negative index inside the list even after it shrinks.
        PromoTickerItem item = tickerItems.get(tickerIndex % tickerItems.size());
        promoBadgeView.setText(item.badge);
        promoTextView.setText(item.text);
    }

    private void showLoadingPlaceholders() {
        sponsorsListContainer.removeAllViews();
        advertiseListContainer.removeAllViews();
        sponsorsListContainer.addView(makeMutedNote("Cargando patrocinadores y conciertos en vivo..."));
        advertiseListContainer.addView(makeMutedNote("Cargando espacios publicitarios y Stripe Checkout..."));
    }

    private void renderRetryState(String reason) {
        // Error cards appear only when nothing has ever loaded.
        if (cachedMonetization != null) {
            // Conserva el último catálogo bueno cuando un refresco falla.
            return;
        }
        sponsorsListContainer.removeAllViews();
        advertiseListContainer.removeAllViews();
        sponsorsListContainer.addView(makeRetryCard("No se pudieron cargar los patrocinadores (" + reason + ")."));
        advertiseListContainer.addView(makeRetryCard("No se pudieron cargar los espacios publicitarios (" + reason + ")."));
        // Even on failure, the advertise panel offers a direct contact card addressed to a fixed
        // mailbox.
        addDirectContactCard(advertiseListContainer, "info@ondasonora.example");
    }

    private LinearLayout makeRetryCard(String message) {
        LinearLayout card = makeCardContainer();
        card.addView(makeMutedNote(message));
        // Retry runs the whole load again, placeholders included.
        Button retryButton = makeActionButton("Reintentar", COLOR_CRIMSON, v -> loadMonetizationData());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(10);
        card.addView(retryButton, lp);
        return card;
    }

    private void renderSponsorsOverlay() {
        if (cachedMonetization == null) return;
        sponsorsListContainer.removeAllViews();
        String query = sponsorQuery == null ? "" : sponsorQuery.trim();

        // Con búsqueda activa, sólo quedan los patrocinadores con puntuación difusa no negativa,
        // ordenados por esa puntuación.
        List<MonetizationRepository.SponsorItem> sponsors = new ArrayList<>();
        // Sponsor filter. With a query, a sponsor stays only if its name, headline, badge and copy
        // together score at least zero. With no query, every sponsor stays.
        for (MonetizationRepository.SponsorItem sponsor : cachedMonetization.sponsors) {
            if (!query.isEmpty()
                    && FuzzySearchEngine.score(query, sponsor.name, sponsor.headline,
                    sponsor.badge, sponsor.copy) < 0) {
                continue;
            }
            sponsors.add(sponsor);
        }
        if (!query.isEmpty() && sponsors.size() > 1) {
            final String q = query;
            // Sorted ascending by score, and the score is recomputed on each comparison.
            // Collections.sort is stable, so ties keep catalog order.
            Collections.sort(sponsors, Comparator.comparingInt(s ->
                    FuzzySearchEngine.score(q, s.name, s.headline, s.badge, s.copy)));
        }

        List<MonetizationRepository.AffiliateLink> affiliates = new ArrayList<>();
        // Affiliates are listed only when enabled and non-empty. The section title counts as a
        // third scored field for every link, so a query that matches the title adds to each link's
        // score.
        if (cachedMonetization.affiliatesEnabled && !cachedMonetization.affiliateLinks.isEmpty()) {
            for (MonetizationRepository.AffiliateLink affiliate : cachedMonetization.affiliateLinks) {
                if (!query.isEmpty()
                        && FuzzySearchEngine.score(query, affiliate.label,
                        affiliate.provider, cachedMonetization.affiliatesTitle) < 0) {
                    continue;
                }
                affiliates.add(affiliate);
            }
            if (!query.isEmpty() && affiliates.size() > 1) {
                final String q = query;
                Collections.sort(affiliates, Comparator.comparingInt(a ->
                        FuzzySearchEngine.score(q, a.label, a.provider,
                                cachedMonetization.affiliatesTitle)));
            }
        }

        // "¿Quisiste decir...?": rescate de acentos sobre el catálogo VISIBLE.
        if (!query.isEmpty()) {
            // Suggestions come only from the names, headlines, copy and labels that passed the
            // filter, and at most 6 are requested.
            List<String> catalog = new ArrayList<>();
            for (MonetizationRepository.SponsorItem sponsor : sponsors) {
                catalog.add(sponsor.name);
                catalog.add(sponsor.headline);
                catalog.add(sponsor.copy);
            }
            for (MonetizationRepository.AffiliateLink affiliate : affiliates) {
                catalog.add(affiliate.label);
            }
            List<String> accentHints = FuzzySearchEngine.extractAccentedSuggestions(
                    query, catalog, 6);
            if (!accentHints.isEmpty()) {
                // The hint row is built only when at least one suggestion exists. It sits at the
                // top of the list so it can scroll sideways above the results.
                HorizontalScrollView hintsScroll = new HorizontalScrollView(this);
                hintsScroll.setHorizontalScrollBarEnabled(false);
                LinearLayout hintsRow = new LinearLayout(this);
                hintsRow.setOrientation(LinearLayout.HORIZONTAL);
                hintsRow.setGravity(Gravity.CENTER_VERTICAL);
                TextView hintLabel = new TextView(this);
                hintLabel.setText("✨ Con acento:");
                hintLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f);
                hintLabel.setTypeface(Typeface.DEFAULT_BOLD);
                hintLabel.setTextColor(COLOR_MUTED);
                LinearLayout.LayoutParams hintLabelLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                hintLabelLp.rightMargin = dp(6);
                hintsRow.addView(hintLabel, hintLabelLp);
                for (String suggestion : accentHints) {
                    TextView chip = new TextView(this);
                    chip.setText(suggestion);
                    chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
                    chip.setTypeface(Typeface.DEFAULT_BOLD);
                    chip.setTextColor(COLOR_AMBER);
                    chip.setPadding(dp(10), dp(4), dp(10), dp(4));
                    chip.setBackground(makeRoundedBg(COLOR_SURFACE, dp(12), dp(1), COLOR_AMBER));
                    // A chip click puts the suggestion into the search box and moves the cursor to
                    // its end.
                    chip.setOnClickListener(v -> {
                        sponsorSearchInput.setText(suggestion);
                        sponsorSearchInput.setSelection(suggestion.length());
                    });
                    LinearLayout.LayoutParams chipLp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    chipLp.rightMargin = dp(6);
                    hintsRow.addView(chip, chipLp);
                }
                hintsScroll.addView(hintsRow);
                sponsorsListContainer.addView(hintsScroll, bottomMarginLp(10));
            }
        }

        // Etiqueta "Patrocinadores Oficiales" SOLO si hay patrocinadores que mostrar:
        // si la búsqueda filtró a cero patrocinadores, el empty state filtrado se
        // muestra pelado, sin una etiqueta huérfana encima.
        if (!sponsors.isEmpty() || query.isEmpty()) {
            TextView headerOfficial = makeSectionLabel("PATROCINADORES OFICIALES");
            sponsorsListContainer.addView(headerOfficial);
        }

        // Counts sponsor and affiliate cards together, and the empty state depends on this count.
        int rendered = 0;
        for (MonetizationRepository.SponsorItem sponsor : sponsors) {
            rendered++;
            LinearLayout card = makeCardContainer();
            card.addView(makePill(sponsor.badge, COLOR_AMBER, COLOR_BG));
            TextView nameView = makeCardTitle(sponsor.name);
            // Name, headline and copy are highlighted only while searching. The headline uses the
            // text color for its highlights because the headline itself is already amber.
            if (!query.isEmpty()) {
                nameView.setText(FuzzySearchEngine.highlightMatches(sponsor.name, query, COLOR_AMBER));
            }
            card.addView(nameView);
            if (!sponsor.headline.isEmpty()) {
                TextView headline = new TextView(this);
                CharSequence headlineText = query.isEmpty()
                        ? sponsor.headline
                        : FuzzySearchEngine.highlightMatches(sponsor.headline, query, COLOR_TEXT);
                headline.setText(headlineText);
                headline.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                headline.setTypeface(Typeface.DEFAULT_BOLD);
                headline.setTextColor(COLOR_AMBER);
                headline.setPadding(0, dp(4), 0, dp(2));
                card.addView(headline);
            }
            if (!sponsor.copy.isEmpty()) {
                TextView copy = makeBodyText(sponsor.copy);
                if (!query.isEmpty()) {
                    copy.setText(FuzzySearchEngine.highlightMatches(sponsor.copy, query, COLOR_AMBER));
                }
                card.addView(copy);
            }
            // The button uses the sponsor's CTA text, or a default label when it is empty. A click
            // reports the sponsor ID to both the repository and analytics before opening the URL.
            Button cta = makeActionButton(sponsor.cta.isEmpty() ? "Visitar ->" : sponsor.cta, COLOR_CRIMSON, v -> {
                monetizationRepo.trackSponsorClickAsync(sponsor.id);
                AnalyticsTracker.track(this, "sponsor_click",
                        Collections.singletonMap("sponsor_id", sponsor.id));
                openExternalUrl(sponsor.url);
            });
            LinearLayout.LayoutParams btnLp = topMarginLp(10);
            card.addView(cta, btnLp);
            sponsorsListContainer.addView(card, bottomMarginLp(12));
        }

        if (!affiliates.isEmpty()) {
            TextView headerAffiliate = makeSectionLabel(cachedMonetization.affiliatesTitle);
            headerAffiliate.setPadding(0, dp(10), 0, dp(8));
            sponsorsListContainer.addView(headerAffiliate);
            for (MonetizationRepository.AffiliateLink affiliate : affiliates) {
                rendered++;
                LinearLayout card = makeCardContainer();
                card.addView(makePill(affiliate.provider.toUpperCase(), COLOR_BORDER, COLOR_TEXT));
                TextView affiliateTitle = makeCardTitle(affiliate.label);
                if (!query.isEmpty()) {
                    affiliateTitle.setText(FuzzySearchEngine.highlightMatches(
                            affiliate.label, query, COLOR_AMBER));
                }
                card.addView(affiliateTitle);
                // Affiliate buttons open the link directly, and only sponsor buttons report
                // clicks.
                Button affBtn = makeActionButton("Ver Boletos ->", COLOR_AMBER, COLOR_BG, v -> openExternalUrl(affiliate.url));
                card.addView(affBtn, topMarginLp(10));
                sponsorsListContainer.addView(card, bottomMarginLp(12));
            }
        }

        // Empty state: no se mostró ningún patrocinador ni afiliado.
        if (rendered == 0 && !query.isEmpty()) {
            // Shown only when a search filters out everything. With no query the official header
            // is always present, so the list is never fully blank then.
            sponsorsListContainer.addView(makeMutedNote(
                    "No se encontraron resultados para \"" + sponsorQuery + "\"."));
        }
    }

    private void renderAdvertiseOverlay() {
        if (cachedMonetization == null) return;
        advertiseListContainer.removeAllViews();

        // The pill appears only when the catalog marks payments as live.
        if (cachedMonetization.stripeLive) {
            TextView liveSash = makePill("PAGO SEGURO STRIPE EN VIVO • ACTIVACIÓN 30 DÍAS", COLOR_GREEN, COLOR_BG);
            advertiseListContainer.addView(liveSash, bottomMarginLp(14));
        }

        for (MonetizationRepository.SponsorSlot slot : cachedMonetization.sponsorSlots) {
            LinearLayout slotCard = makeCardContainer();
            // An available slot shows its custom open badge, or "DISPONIBLE" when that is empty. A
            // taken slot shows a muted "occupied" pill instead.
            TextView slotPill = makePill(slot.isAvailable() ? (slot.badgeOpen.isEmpty() ? "DISPONIBLE" : slot.badgeOpen) : "ESPACIO OCUPADO",
                    slot.isAvailable() ? COLOR_GREEN : COLOR_BORDER,
                    slot.isAvailable() ? COLOR_BG : COLOR_TEXT);
            slotCard.addView(slotPill);
            // For example, a slot "Mañanas" at 49 for 30 days gives the title "Mañanas — $49 / 30
            // días".
            slotCard.addView(makeCardTitle(slot.title + " — $" + slot.priceUsd + " / " + slot.durationDays + " días"));
            if (!slot.description.isEmpty()) {
                slotCard.addView(makeBodyText(slot.description));
            }
            for (String feature : slot.features) {
                TextView fv = new TextView(this);
                fv.setText("• " + feature);
                fv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
                fv.setTextColor(COLOR_TEXT);
                fv.setPadding(dp(4), dp(3), 0, 0);
                slotCard.addView(fv);
            }
            // Only available slots get a buy button, which opens the checkout page URL built by
            // the slot.
            if (slot.isAvailable()) {
                Button buyButton = makeActionButton("Comprar Espacio ($" + slot.priceUsd + ") ->", COLOR_CRIMSON,
                        v -> openExternalUrl(slot.buildCheckoutPageUrl()));
                slotCard.addView(buyButton, topMarginLp(12));
            }
            advertiseListContainer.addView(slotCard, bottomMarginLp(12));
        }
        // The contact card and the privacy card always come after every slot, in that order.
        addDirectContactCard(advertiseListContainer, cachedMonetization.advertiseEmail);
        addPrivacyDisclosureCard(advertiseListContainer,
                cachedMonetization.adMobConfig.privacyPolicyUrl,
                cachedMonetization.adMobConfig.publisherId);
    }

    /** Tarjeta de transparencia publicitaria con enlace a la política de privacidad. */
    private void addPrivacyDisclosureCard(LinearLayout container, String privacyUrl, String publisherId) {
        // The privacy button falls back to a built-in policy page when the configured URL is null
        // or empty.
        LinearLayout card = makeCardContainer();
        card.addView(makeCardTitle("Privacidad y Transparencia Publicitaria"));
        card.addView(makeBodyText("Esta app cumple con las políticas de Google Play y Google AdMob (Publisher "
                + publisherId + ", app-ads.txt verificado). Consulta nuestra política de privacidad y opciones de anuncios."));
        Button privacyButton = makeActionButton("Ver Política de Privacidad ->", COLOR_BORDER, COLOR_TEXT,
                v -> openExternalUrl(privacyUrl == null || privacyUrl.isEmpty()
                        ? "https://ondasonora.example/privacy.html" : privacyUrl));
        card.addView(privacyButton, topMarginLp(10));
        container.addView(card, bottomMarginLp(12));
    }

    /**
     * Shared by the normal render and the error state, so the sales contact is reachable either
     * way.
     */
    private void addDirectContactCard(LinearLayout container, String contactEmail) {
        LinearLayout directCard = makeCardContainer();
        directCard.addView(makeCardTitle("Patrocinios y Paquetes Anuales"));
        directCard.addView(makeBodyText("¿Necesitas menciones personalizadas o producción comercial? Contáctanos directamente en "
                + contactEmail + "."));
        Button emailButton = makeActionButton("Enviar Correo a Ventas", COLOR_BORDER, COLOR_TEXT,
                v -> openExternalUrl("mailto:" + contactEmail + "?subject=Publicidad%20en%20Onda%20Sonora%20FM"));
        LinearLayout.LayoutParams btnLp = topMarginLp(10);
        directCard.addView(emailButton, btnLp);
        container.addView(directCard, bottomMarginLp(12));
    }

    private void openExternalUrl(String url) {
        // Null or blank URLs are ignored, so callers can pass optional links without checking them
        // first.
        if (url == null || url.trim().isEmpty()) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
            startActivity(intent);
        } catch (Exception ignored) {}
    }

    // --- Programmatic UI factory methods ---

    private LinearLayout makeCardContainer() {
        // Vertical, padded, rounded card with a 1 dp border, used as the base for every list
        // entry.
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(14), dp(14), dp(14), dp(14));
        card.setBackground(makeRoundedBg(COLOR_CARD, dp(12), dp(1), COLOR_BORDER));
        return card;
    }

    private TextView makePill(String text, int bgColor, int textColor) {
        TextView pill = new TextView(this);
        pill.setText(text);
        pill.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f);
        pill.setTypeface(Typeface.DEFAULT_BOLD);
        pill.setTextColor(textColor);
        pill.setPadding(dp(9), dp(4), dp(9), dp(4));
        // Unlike cards and chips, pills have no border, so the stroke width and stroke color are
        // both zero.
        pill.setBackground(makeRoundedBg(bgColor, dp(10), 0, 0));
        // Default params leave 8 dp below the pill. Passing other params to addView replaces them,
        // as the live sash does with a 14 dp margin.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(8);
        pill.setLayoutParams(lp);
        return pill;
    }

    private TextView makeSectionLabel(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextColor(COLOR_AMBER);
        tv.setPadding(0, dp(2), 0, dp(8));
        return tv;
    }

    private TextView makeCardTitle(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextColor(COLOR_TEXT);
        return tv;
    }

    private TextView makeBodyText(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        tv.setTextColor(COLOR_MUTED);
        tv.setPadding(0, dp(4), 0, dp(2));
        return tv;
    }

    private TextView makeMutedNote(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        tv.setTextColor(COLOR_MUTED);
        tv.setPadding(0, dp(8), 0, dp(8));
        return tv;
    }

    /**
     * Convenience overload that uses the primary text color.
     */
    private Button makeActionButton(String text, int bgColor, View.OnClickListener listener) {
        return makeActionButton(text, bgColor, COLOR_TEXT, listener);
    }

    private Button makeActionButton(String text, int bgColor, int textColor, View.OnClickListener listener) {
        Button btn = new Button(this);
        btn.setText(text);
        // All-caps is turned off so labels keep their mixed case and symbols exactly as written.
        btn.setAllCaps(false);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setTextColor(textColor);
        btn.setPadding(dp(16), dp(10), dp(16), dp(10));
        btn.setBackground(makeRoundedBg(bgColor, dp(10), 0, 0));
        btn.setOnClickListener(listener);
        return btn;
    }

    /** Redondeo duro de un View vía outline. */
    private void clipRounded(View view, int radiusPx) {
        view.setClipToOutline(true);
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radiusPx);
            }
        });
    }

    /*
     * Hosts the radio app's main screen. It holds the playback service binding and controllers for
     * ads, updates, casting, dialogs, the magazine and story cards, and passes lifecycle, permission
     * and activity-result callbacks on to whichever of them are non-null. Each forward checks for
     * null, so a controller that was never created is skipped. In onDestroy it clears pending handler
     * work, closes dialogs and controllers, detaches the playback listener, unbinds the service, and
     * only then shuts down both repositories.
     */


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

}

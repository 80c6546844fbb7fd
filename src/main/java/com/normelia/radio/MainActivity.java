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

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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
    private static final int COLOR_AMBER = Color.parseColor("#F59E0B");
    private static final int COLOR_GREEN = Color.parseColor("#10B981");
    private static final int COLOR_TEXT = Color.parseColor("#F8FAFC");
    private static final int COLOR_MUTED = Color.parseColor("#94A3B8");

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
    private LiveStoryCardsController storyCardsController;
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
    private String lastHouseAdKey = "";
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
    private MusicProfileDialog musicProfileDialog;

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
    private final float[] spectrumScratchBands = new float[24];

    private final List<StationApiRepository.TrackSnapshot> pandoraCoverItems = new ArrayList<>();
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
}

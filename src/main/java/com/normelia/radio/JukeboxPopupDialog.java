/*
 * Builds a full-screen song-request dialog over a host Activity, constructing every view in code:
 * a search field, a suggestion strip, subcategory chips, a paged track list and a composer panel.
 * Each keystroke updates currentQuery, re-filters the last loaded page locally at once, and
 * schedules a 260 ms delayed server search through the repository. A sequence counter discards
 * replies from superseded searches. Tapping a requestable track opens the composer, where an
 * optional microphone clip of up to 12 s is recorded to the cache directory while the host stream
 * is paused through the callback. Submitting sends the track id, name, dedication and Base64 clip,
 * then shows a banner and reloads the page. Dismissal tears down recording, preview playback and
 * all handler work.
 */
package com.normelia.radio;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Standalone Jukebox dialog — dark crimson/charcoal theme.
 * Subcategory chips · 260ms debounced fuzzy search · paginated results ·
 * live highlighted matches · optional recorded voice greeting.
 */
public final class JukeboxPopupDialog {

    // ---- palette ----
    private static final int COLOR_BG = 0xFF0D0D16;
    private static final int COLOR_SURFACE = 0xFF161624;
    private static final int COLOR_CARD = 0xFF1E1E30;
    private static final int COLOR_BORDER = 0xFF2E2E48;
    private static final int COLOR_CRIMSON = 0xFFFF1E56;
    private static final int COLOR_AMBER = 0xFFF59E0B;
    private static final int COLOR_GREEN = 0xFF10B981;
    private static final int COLOR_TEXT = 0xFFF8FAFC;
    private static final int COLOR_MUTED = 0xFF94A3B8;

    /**
     * Cap on a voice clip, enforced in two places: as the MediaRecorder maximum duration and by
     * the tick runnable once elapsed time reaches it. The shown seconds are also capped at 12.0.
     */
    private static final long MAX_VOICE_MS = 12000L;
    /**
     * Request code passed to requestPermissions. The host must forward results carrying this code
     * to onRequestPermissionsResult, which ignores every other code.
     */
    public static final int REQ_CODE_RECORD_AUDIO = 9042;

    /**
     * Host hook that silences the live stream while the microphone records. The boolean from
     * pauseStreamForRecording is kept in streamWasPausedForRec, and only a true value later leads
     * to resumeStreamAfterRecording. The flag is cleared just before each resume call, so every
     * pause is resumed at most once.
     */
    public interface StreamDuckCallback {
        boolean pauseStreamForRecording();

        void resumeStreamAfterRecording();
    }

    private final Activity activity;
    private final StationApiRepository repo;
    private final StreamDuckCallback streamDuckCallback;

    /**
     * All delayed work goes through this main-looper handler: the search debounce, the recording
     * tick and the max-duration stop. That is why a single removeCallbacksAndMessages(null) in
     * dismiss cancels all of it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Null, or not showing, once the dialog is closed. Every async callback checks both before
     * touching views, so late replies after dismissal are dropped.
     */
    private android.app.Dialog dialog;
    /**
     * View references are reassigned by buildContentView on each show, so they always point at the
     * newest dialog's views.
     */
    private EditText searchInput;
    private LinearLayout suggestionsRow;
    private HorizontalScrollView suggestionsScroll;
    private LinearLayout tracksContainer;
    private ScrollView tracksScroll;
    private LinearLayout chipRow;
    private TextView feedbackBanner;
    private TextView catalogBadgeView;
    private TextView pageInfoView;
    private Button prevPageBtn;
    private Button nextPageBtn;

    // composer panel (shown when user taps Pedir)
    private LinearLayout composerPanel;
    /**
     * Composer widgets are built once per content view by buildComposerPanel. They stay alive
     * while the panel is hidden, so typed text survives Cancel.
     */
    private TextView composerTrackTitle;
    private EditText requesterInput;
    private EditText dedicationInput;
    private Button composerSubmitBtn;
    private Button voiceRecordBtn;
    private Button voicePlayBtn;
    private Button voiceClearBtn;
    private TextView voiceStatusView;

    // voice recording
    private MediaRecorder voiceRecorder;
    /**
     * The current clip in the cache directory. It is kept only after stopVoiceRecording accepts
     * it, and resetVoiceRecording deletes it and nulls the field.
     */
    private File voiceClipFile;
    private MediaPlayer voicePreviewPlayer;
    private boolean isRecordingVoice = false;
    /**
     * True only while the host reported an actual pause for the current recording. Both resume
     * sites clear it first.
     */
    private boolean streamWasPausedForRec = false;
    /**
     * Wall-clock start of the recording. It drives the tick label and the 1000 ms minimum check in
     * stopVoiceRecording.
     */
    private long voiceRecStartMs = 0;
    private Runnable voiceTickRunnable;

    // search state
    private String currentQuery = "";
    /**
     * An empty string means the "Todas" chip, with no filter. Any other value is the full option
     * name sent to the server, never the shortened chip label.
     */
    private String selectedSubcat = "";
    /**
     * Both page fields are 1-based and clamped to at least 1 from each server reply. The
     * pagination buttons compare against them.
     */
    private int currentPage = 1;
    private int totalPages = 1;
    /**
     * Incremented by every executeSearch and captured in its callback. For example, if searches 4
     * and 5 are in flight and the reply to 4 arrives after 5 started, 4 != 5 and the reply is
     * ignored.
     */
    private int searchSeq = 0;
    /**
     * The pending debounced search, kept so the next keystroke can cancel it before reposting.
     */
    private Runnable debounceRunnable;
    /**
     * Filled once, from the first reply that carries subcategories, and never cleared in this
     * class. Chips therefore stay stable while a filter narrows results.
     */
    private final List<StationApiRepository.SubcategoryOption> knownSubcats = new ArrayList<>();
    /**
     * The most recent non-empty page returned by the server. It feeds the instant local preview.
     * An empty reply leaves the previous list in place.
     */
    private final List<StationApiRepository.JukeboxTrack> lastLoadedTracks = new ArrayList<>();

    /**
     * The track the composer targets. Null means no request is in progress; submit returns early
     * and a permission grant does not start recording.
     */
    private StationApiRepository.JukeboxTrack selectedTrack;

    /**
     * Only stores the references; no views exist until show builds them.
     */
    public JukeboxPopupDialog(Activity activity, StationApiRepository repo,
                              StreamDuckCallback streamDuckCallback) {
        this.activity = activity;
        this.repo = repo;
        this.streamDuckCallback = streamDuckCallback;
    }

    /** Convenience ctor for hosts without a live-stream ducking callback. */
    public JukeboxPopupDialog(Activity activity, StationApiRepository repository) {
        // With a null callback, recording never pauses the stream and streamWasPausedForRec stays
        // false.
        this(activity, repository, null);
    }

    /**
     * Forward the host activity's onRequestPermissionsResult here. Returns
     * normally for non-jukebox requests.
     */
    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode != REQ_CODE_RECORD_AUDIO) return;
        // Only a grant of the first requested permission counts. A null or empty result array is
        // treated as a denial.
        boolean granted = grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // Recording starts only if the dialog is still open and a track is still selected, because
        // the system prompt can outlast a Cancel or a dismissal. Otherwise the denial text is
        // written if the status view exists.
        if (granted && dialog != null && dialog.isShowing() && selectedTrack != null) {
            startVoiceRecording();
        } else if (voiceStatusView != null) {
            voiceStatusView.setText("Permiso de micr\u00f3fono denegado. Puedes enviar tu pedido por texto.");
        }
    }

    /**
     * Entry point. It resets query, filter, page and selection, builds a fresh Dialog and view
     * tree, applies window insets, and runs the first search.
     */
    public void show(String initialQuery) {
        // Closing any previous instance first means calling show twice never leaves two dialogs.
        // It also stops a recording that might still be running.
        dismiss();
        // A null query becomes empty, so later isEmpty checks never see null.
        currentQuery = initialQuery == null ? "" : initialQuery.trim();
        selectedSubcat = "";
        currentPage = 1;
        selectedTrack = null;

        dialog = new android.app.Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the window cancel the dialog. Inside the full-screen window, taps on the
        // padded root area are handled by the root click listener below.
        dialog.setCanceledOnTouchOutside(true);

        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(0xB305050A);
        // The root fills the whole window; a tap on it, outside the content card, dismisses
        // through dismiss().
        root.setOnClickListener(v -> dismiss());

        LinearLayout content = buildContentView();
        // Making the content clickable makes it consume taps, so touches inside the card never
        // reach the root's dismiss listener.
        content.setClickable(true);
        root.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Base padding around the card. On API 30+ the current system-bar, cutout and
        // tappable-element insets are added up front, so the first frame is already clear of them.
        // For example, at 3x density with a 63 px status bar, the top is 42 + 63 = 105 px.
        int baseSidePad = dp(12);
        int baseVerticalPad = dp(14);
        int initL = baseSidePad, initT = baseVerticalPad, initR = baseSidePad, initB = baseVerticalPad;
        if (Build.VERSION.SDK_INT >= 30 && activity.getWindow() != null) {
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            if (insets != null) {
                Insets sysInsets = insets.getInsets(
                        WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.tappableElement());
                initL += sysInsets.left; initT += sysInsets.top;
                initR += sysInsets.right; initB += sysInsets.bottom;
            }
        }
        root.setPadding(initL, initT, initR, initB);
        dialog.setContentView(root);

        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the root's own colour and the rounded card show
            // instead of the theme's default window background.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Resize mode covers older APIs. On API 30+ the keyboard height is applied by the
            // inset listener below.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            if (Build.VERSION.SDK_INT >= 30) {
                // With decor fitting disabled, the window stops padding for system bars itself and
                // the root's listener applies insets.
                window.setDecorFitsSystemWindows(false);
                window.setNavigationBarContrastEnforced(false);
                // Recomputes padding on every inset change. The bottom uses the larger of
                // system-bar and keyboard insets; for example, nav 48 px and IME 800 px gives 800
                // px plus the base padding. Returning CONSUMED stops children from applying the
                // same insets again.
                root.setOnApplyWindowInsetsListener((v, insets) -> {
                    Insets sysInsets = insets.getInsets(
                            WindowInsets.Type.systemBars()
                            | WindowInsets.Type.displayCutout()
                            | WindowInsets.Type.tappableElement());
                    Insets imeInsets = insets.getInsets(WindowInsets.Type.ime());
                    int bottomPadding = Math.max(sysInsets.bottom, imeInsets.bottom);
                    v.setPadding(sysInsets.left + baseSidePad,
                            sysInsets.top + baseVerticalPad,
                            sysInsets.right + baseSidePad,
                            bottomPadding + baseVerticalPad);
                    return WindowInsets.CONSUMED;
                });
            }
        }

        // Back presses and outside touches close the dialog without going through dismiss(). This
        // listener ensures those paths also stop recording, resume the stream and cancel queued
        // handler work.
        dialog.setOnDismissListener(d -> {
            resetVoiceRecording(true);
            mainHandler.removeCallbacksAndMessages(null);
        });

        dialog.show();

        // Asked for only after show, once the window is attached, so the inset listener runs with
        // real values.
        if (Build.VERSION.SDK_INT >= 30) {
            root.requestApplyInsets();
        }

        // Setting the text fires the TextWatcher, which previews locally and schedules a debounced
        // search. The explicit executeSearch(1) then runs immediately. The debounced search 260 ms
        // later gets a higher sequence number and supersedes it.
        if (!currentQuery.isEmpty()) {
            searchInput.setText(currentQuery);
            searchInput.setSelection(currentQuery.length());
        }
        executeSearch(1);
    }

    /**
     * Voice state is reset before the window closes, so a paused stream is resumed. The dismiss
     * listener repeats the same cleanup, which is harmless because the flags and file are already
     * cleared.
     */
    public void dismiss() {
        resetVoiceRecording(true);
        mainHandler.removeCallbacksAndMessages(null);
        if (dialog != null && dialog.isShowing()) {
            // Any exception from dismissing is ignored, so the field is still nulled and later
            // callbacks see no dialog.
            try { dialog.dismiss(); } catch (Exception ignored) { }
        }
        dialog = null;
    }

    // ================= content view =================

    private LinearLayout buildContentView() {
        // The order of addView calls fixes the vertical layout: header, search row, suggestion
        // strip, chips, feedback banner, composer, track list, pagination row.
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackground(makeRoundedBg(COLOR_BG, dp(18), dp(1), COLOR_BORDER));
        content.setPadding(dp(14), dp(14), dp(14), dp(12));

        // --- header ---
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout titleCol = new LinearLayout(activity);
        titleCol.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(activity);
        title.setText(AppLang.t(activity, "Jukebox \u00b7 Pedir Canci\u00f3n", "Jukebox \u00b7 Request a Song"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(COLOR_TEXT);
        titleCol.addView(title);

        catalogBadgeView = new TextView(activity);
        catalogBadgeView.setText(AppLang.t(activity, "Buscando cat\u00e1logo en vivo...", "Searching live catalog..."));
        catalogBadgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        catalogBadgeView.setTextColor(COLOR_AMBER);
        titleCol.addView(catalogBadgeView);
        // Weight 1 with zero width lets the title column take all leftover width, while the close
        // button keeps its natural size.
        header.addView(titleCol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView closeBtn = new TextView(activity);
        closeBtn.setText(AppLang.t(activity, "\u2715 Cerrar", "\u2715 Close"));
        closeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        closeBtn.setTypeface(Typeface.DEFAULT_BOLD);
        closeBtn.setTextColor(COLOR_TEXT);
        closeBtn.setPadding(dp(12), dp(7), dp(12), dp(7));
        closeBtn.setBackground(makeRoundedBg(COLOR_CARD, dp(10), dp(1), COLOR_BORDER));
        closeBtn.setOnClickListener(v -> dismiss());
        header.addView(closeBtn);
        content.addView(header);

        // --- search row: input + clear button ---
        LinearLayout searchRow = new LinearLayout(activity);
        searchRow.setOrientation(LinearLayout.HORIZONTAL);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams searchRowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        searchRowParams.topMargin = dp(10);

        searchInput = new EditText(activity);
        searchInput.setHint(AppLang.t(activity, "Buscar canci\u00f3n, artista o g\u00e9nero (sin acentos ok)...",
                "Search song, artist, or genre (no accents needed)..."));
        searchInput.setHintTextColor(COLOR_MUTED);
        searchInput.setTextColor(COLOR_TEXT);
        searchInput.setSingleLine(true);
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        searchInput.setPadding(dp(12), dp(10), dp(12), dp(10));
        searchInput.setBackground(makeRoundedBg(COLOR_SURFACE, dp(10), dp(1), COLOR_BORDER));
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // currentQuery must be updated before both calls below, because the preview and
                // the later search read it.
                currentQuery = s == null ? "" : s.toString().trim();
                // INSTANT match preview from cached tracks as user types
                previewInstantLocalMatches();
                // Debounced API search (260ms)
                scheduleDebouncedSearch();
            }
            @Override public void afterTextChanged(Editable s) { }
        });
        searchRow.addView(searchInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView clearSearchBtn = new TextView(activity);
        clearSearchBtn.setText(AppLang.t(activity, "Limpiar", "Clear"));
        clearSearchBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        clearSearchBtn.setTypeface(Typeface.DEFAULT_BOLD);
        clearSearchBtn.setTextColor(COLOR_AMBER);
        clearSearchBtn.setPadding(dp(10), dp(10), dp(10), dp(10));
        // setText("") fires the watcher, which schedules a debounced search. Clearing the filter
        // and searching page 1 immediately makes the reset show at once; the debounced run later
        // repeats it.
        clearSearchBtn.setOnClickListener(v -> {
            searchInput.setText("");
            selectedSubcat = "";
            // With the query now empty, this call simply hides the strip.
            renderSuggestionsStrip(Collections.<String>emptyList(), Collections.<String>emptyList(), Collections.<StationApiRepository.JukeboxTrack>emptyList());
            renderSubcategoryChips();
            executeSearch(1);
        });
        searchRow.addView(clearSearchBtn);
        content.addView(searchRow, searchRowParams);

        // --- "did you mean" accent suggestions strip (horizontally scrollable) ---
        suggestionsScroll = new HorizontalScrollView(activity);
        suggestionsScroll.setHorizontalScrollBarEnabled(false);
        // Stays hidden until renderSuggestionsStrip finds at least one chip.
        suggestionsScroll.setVisibility(View.GONE);
        LinearLayout.LayoutParams suggestionsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        suggestionsParams.topMargin = dp(7);
        suggestionsRow = new LinearLayout(activity);
        suggestionsRow.setOrientation(LinearLayout.HORIZONTAL);
        suggestionsRow.setGravity(Gravity.CENTER_VERTICAL);
        suggestionsScroll.addView(suggestionsRow);
        content.addView(suggestionsScroll, suggestionsParams);

        // --- subcategory chips (horizontal scroll) ---
        HorizontalScrollView chipScroll = new HorizontalScrollView(activity);
        chipScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout.LayoutParams chipScrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        chipScrollParams.topMargin = dp(8);
        chipScrollParams.bottomMargin = dp(8);
        chipRow = new LinearLayout(activity);
        chipRow.setOrientation(LinearLayout.HORIZONTAL);
        chipScroll.addView(chipRow);
        content.addView(chipScroll, chipScrollParams);

        // --- feedback banner (hidden by default) ---
        feedbackBanner = new TextView(activity);
        feedbackBanner.setVisibility(View.GONE);
        feedbackBanner.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        feedbackBanner.setTypeface(Typeface.DEFAULT_BOLD);
        feedbackBanner.setPadding(dp(12), dp(9), dp(12), dp(9));
        LinearLayout.LayoutParams fbParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fbParams.bottomMargin = dp(8);
        content.addView(feedbackBanner, fbParams);

        // --- composer panel (hidden until a track is selected) ---
        composerPanel = buildComposerPanel();
        composerPanel.setVisibility(View.GONE);
        // Shares the banner's LayoutParams, so the composer also gets the 8 dp bottom margin.
        content.addView(composerPanel, fbParams);

        // --- scrollable tracks container ---
        tracksScroll = new ScrollView(activity);
        tracksScroll.setFillViewport(true);
        tracksContainer = new LinearLayout(activity);
        tracksContainer.setOrientation(LinearLayout.VERTICAL);
        tracksScroll.addView(tracksContainer);
        // Zero height with weight 1 makes the track list absorb the remaining vertical space. This
        // keeps the pagination row on screen however long the list is.
        content.addView(tracksScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // --- pagination row ---
        LinearLayout pageRow = new LinearLayout(activity);
        pageRow.setOrientation(LinearLayout.HORIZONTAL);
        pageRow.setGravity(Gravity.CENTER_VERTICAL);
        pageRow.setPadding(0, dp(8), 0, 0);

        // A no-op on page 1. The button is also disabled and dimmed there after each reply.
        prevPageBtn = makeSmallButton(AppLang.t(activity, "\u2190 Anterior", "\u2190 Prev"), COLOR_CARD, COLOR_TEXT, v -> {
            if (currentPage > 1) executeSearch(currentPage - 1);
        });
        pageRow.addView(prevPageBtn);

        pageInfoView = new TextView(activity);
        pageInfoView.setGravity(Gravity.CENTER);
        pageInfoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        pageInfoView.setTextColor(COLOR_MUTED);
        pageInfoView.setText("P\u00e1g 1");
        pageRow.addView(pageInfoView, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        nextPageBtn = makeSmallButton(AppLang.t(activity, "Siguiente \u2192", "Next \u2192"), COLOR_CARD, COLOR_TEXT, v -> {
            // A no-op on the last page, mirroring the previous-page guard.
            if (currentPage < totalPages) executeSearch(currentPage + 1);
        });
        pageRow.addView(nextPageBtn);
        content.addView(pageRow);

        return content;
    }

    private LinearLayout buildComposerPanel() {
        // Built once per content view and kept hidden until openComposerFor shows it for a chosen
        // track.
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(12), dp(12), dp(12), dp(12));
        panel.setBackground(makeRoundedBg(COLOR_SURFACE, dp(12), dp(1), COLOR_AMBER));

        TextView cLabel = new TextView(activity);
        cLabel.setText("CONFIRMAR PETICI\u00d3N EN VIVO");
        cLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f);
        cLabel.setTypeface(Typeface.DEFAULT_BOLD);
        cLabel.setTextColor(COLOR_AMBER);
        panel.addView(cLabel);

        composerTrackTitle = new TextView(activity);
        composerTrackTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
        composerTrackTitle.setTypeface(Typeface.DEFAULT_BOLD);
        composerTrackTitle.setTextColor(COLOR_TEXT);
        composerTrackTitle.setPadding(0, dp(3), 0, dp(8));
        panel.addView(composerTrackTitle);

        requesterInput = new EditText(activity);
        requesterInput.setHint(AppLang.t(activity, "Tu nombre y ciudad (opcional \u2014 vac\u00edo: Oyente App)",
                "Your name & city (optional \u2014 blank: Oyente App)"));
        requesterInput.setHintTextColor(COLOR_MUTED);
        requesterInput.setTextColor(COLOR_TEXT);
        requesterInput.setSingleLine(true);
        requesterInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        requesterInput.setPadding(dp(10), dp(8), dp(10), dp(8));
        requesterInput.setBackground(makeRoundedBg(COLOR_CARD, dp(8), dp(1), COLOR_BORDER));
        panel.addView(requesterInput);

        dedicationInput = new EditText(activity);
        dedicationInput.setHint(AppLang.t(activity, "Dedicatoria o saludo (opcional \u2014 \u00a1Saludos a toda la banda de @ondademo!)",
                "Dedication or shout-out (optional \u2014 \u00a1Saludos a toda la banda de @ondademo!)"));
        dedicationInput.setHintTextColor(COLOR_MUTED);
        dedicationInput.setTextColor(COLOR_TEXT);
        dedicationInput.setSingleLine(true);
        dedicationInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        dedicationInput.setPadding(dp(10), dp(8), dp(10), dp(8));
        dedicationInput.setBackground(makeRoundedBg(COLOR_CARD, dp(8), dp(1), COLOR_BORDER));
        LinearLayout.LayoutParams dedParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dedParams.topMargin = dp(8);
        panel.addView(dedicationInput, dedParams);

        // --- VOICE CAPTURE ROW: crimson-bordered box ---
        LinearLayout voiceBox = new LinearLayout(activity);
        voiceBox.setOrientation(LinearLayout.VERTICAL);
        voiceBox.setPadding(dp(10), dp(9), dp(10), dp(9));
        voiceBox.setBackground(makeRoundedBg(COLOR_CARD, dp(10), dp(1), COLOR_CRIMSON));
        LinearLayout.LayoutParams voiceBoxParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        voiceBoxParams.topMargin = dp(8);

        TextView voiceHeader = new TextView(activity);
        voiceHeader.setText("\ud83c\udf99\ufe0f CABINA DE VOZ \u00b7 GRABA TU SALUDO (M\u00c1X. 12s)");
        voiceHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        voiceHeader.setTypeface(Typeface.DEFAULT_BOLD);
        voiceHeader.setTextColor(COLOR_CRIMSON);
        voiceBox.addView(voiceHeader);

        LinearLayout voiceRow = new LinearLayout(activity);
        voiceRow.setOrientation(LinearLayout.HORIZONTAL);
        voiceRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams voiceRowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        voiceRowParams.topMargin = dp(6);

        // One button both starts and stops recording; its label is rewritten by the tick runnable
        // and the stop and reset paths.
        voiceRecordBtn = makeSmallButton("\ud83c\udf99\ufe0f Grabar (12s)", COLOR_CRIMSON, COLOR_TEXT, v -> toggleVoiceRecording());
        voiceRow.addView(voiceRecordBtn);

        voicePlayBtn = makeSmallButton("\u25b6 Escuchar", COLOR_SURFACE, COLOR_GREEN, v -> toggleVoicePreview());
        // Play and clear stay hidden until stopVoiceRecording accepts a clip.
        voicePlayBtn.setVisibility(View.GONE);
        LinearLayout.LayoutParams lpPlayBtn = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpPlayBtn.leftMargin = dp(6);
        voiceRow.addView(voicePlayBtn, lpPlayBtn);

        // Discards the clip. With releaseStream true it also resumes a stream that is still
        // paused.
        voiceClearBtn = makeSmallButton("\ud83d\uddd1", COLOR_SURFACE, COLOR_MUTED, v -> resetVoiceRecording(true));
        voiceClearBtn.setVisibility(View.GONE);
        LinearLayout.LayoutParams lpClearBtn = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpClearBtn.leftMargin = dp(6);
        voiceRow.addView(voiceClearBtn, lpClearBtn);

        voiceBox.addView(voiceRow, voiceRowParams);

        voiceStatusView = new TextView(activity);
        voiceStatusView.setText("Opcional: graba hasta 12 segundos saludando al aire justo antes de tu canci\u00f3n.");
        voiceStatusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f);
        voiceStatusView.setTextColor(COLOR_MUTED);
        voiceStatusView.setPadding(0, dp(5), 0, 0);
        voiceBox.addView(voiceStatusView);

        panel.addView(voiceBox, voiceBoxParams);

        // bottom action row
        LinearLayout composerActions = new LinearLayout(activity);
        composerActions.setOrientation(LinearLayout.HORIZONTAL);
        composerActions.setGravity(Gravity.END);
        LinearLayout.LayoutParams caParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        caParams.topMargin = dp(10);

        // Discards any clip, resumes the stream if paused, and hides the panel. The typed name and
        // dedication are left in their fields.
        Button cancelComposerBtn = makeSmallButton(AppLang.t(activity, "Cancelar", "Cancel"), COLOR_CARD, COLOR_MUTED, v -> {
            resetVoiceRecording(true);
            selectedTrack = null;
            composerPanel.setVisibility(View.GONE);
        });
        LinearLayout.LayoutParams lpCancel = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpCancel.rightMargin = dp(8);
        composerActions.addView(cancelComposerBtn, lpCancel);

        composerSubmitBtn = makeSmallButton(AppLang.t(activity, "Enviar Petici\u00f3n", "Send Request"), COLOR_CRIMSON, COLOR_TEXT, v -> submitSelectedTrack());
        composerActions.addView(composerSubmitBtn);
        panel.addView(composerActions, caParams);

        return panel;
    }

    // ================= instant in-memory match preview =================

    /**
     * Fuzzy-filters the most recently loaded track list locally and re-renders
     * the tracks list instantly; the REST search afterwards refreshes/paginates
     * the server catalog.
     */
    private void previewInstantLocalMatches() {
        // Nothing to filter until at least one non-empty page has loaded, or after the dialog has
        // closed.
        if (dialog == null || !dialog.isShowing() || lastLoadedTracks.isEmpty()) return;
        // An empty query only hides the strip. The list keeps its rows until the debounced search
        // refills it.
        if (currentQuery.isEmpty()) {
            renderSuggestionsStrip(Collections.<String>emptyList(), Collections.<String>emptyList(), Collections.<StationApiRepository.JukeboxTrack>emptyList());
            return;
        }
        // Keeps each cached track whose score is zero or above; a negative score is treated as no
        // match.
        List<StationApiRepository.JukeboxTrack> localMatches = new ArrayList<>();
        for (StationApiRepository.JukeboxTrack track : lastLoadedTracks) {
            if (FuzzySearchEngine.score(currentQuery, track.artist, track.title, track.album, track.subcategory) >= 0) {
                localMatches.add(track);
            }
        }
        // With no local match, the current list is left untouched and the pending server search
        // decides what to show.
        if (!localMatches.isEmpty()) {
            // Sorts by ascending score, so lower scores come first. The score is recomputed for
            // both tracks in each comparison.
            localMatches.sort((a, b) -> {
                int sa = FuzzySearchEngine.score(currentQuery, a.artist, a.title, a.album, a.subcategory);
                int sb = FuzzySearchEngine.score(currentQuery, b.artist, b.title, b.album, b.subcategory);
                return Integer.compare(sa, sb);
            });
            // Only local tracks feed the strip here, since the server's suggestion lists for this
            // query have not arrived yet.
            renderSuggestionsStrip(Collections.<String>emptyList(), Collections.<String>emptyList(), localMatches);
            renderTracksList(localMatches);
        }
    }

    // ================= "did you mean" accent suggestion strip =================

    private void renderSuggestionsStrip(List<String> accentSuggestions, List<String> catalogArtists,
                                        List<StationApiRepository.JukeboxTrack> localTracks) {
        // The LinkedHashSet keeps insertion order and drops duplicates. For example, 3 accent
        // suggestions and 10 artists give 3 + 5 = 8 chips; the artist loop adds nothing past 8,
        // and the local step is skipped because 8 is not below 6.
        if (suggestionsScroll == null || suggestionsRow == null) return;
        suggestionsRow.removeAllViews();
        if (currentQuery.isEmpty()) {
            suggestionsScroll.setVisibility(View.GONE);
            return;
        }
        // Server accent suggestions come first, then matched artist names (up to 8
        // chips), then local accent suggestions when fewer than 6 chips exist.
        Set<String> chips = new LinkedHashSet<>();
        if (accentSuggestions != null) {
            for (String s : accentSuggestions) {
                if (s != null && !s.trim().isEmpty()) chips.add(s.trim());
            }
        }
        if (catalogArtists != null) {
            for (String s : catalogArtists) {
                if (s != null && !s.trim().isEmpty() && chips.size() < 8) chips.add(s.trim());
            }
        }
        if (chips.size() < 6 && localTracks != null && !localTracks.isEmpty()) {
            // Each track contributes its artist and title, plus its album only when non-empty. The
            // extractor is asked for at most 8 suggestions.
            List<String> candidates = new ArrayList<>(localTracks.size() * 2);
            for (StationApiRepository.JukeboxTrack t : localTracks) {
                candidates.add(t.artist);
                candidates.add(t.title);
                if (t.album != null && !t.album.isEmpty()) candidates.add(t.album);
            }
            for (String s : FuzzySearchEngine.extractAccentedSuggestions(currentQuery, candidates, 8)) {
                if (chips.size() >= 8) break;
                chips.add(s);
            }
        }
        if (chips.isEmpty()) {
            suggestionsScroll.setVisibility(View.GONE);
            return;
        }
        TextView label = new TextView(activity);
        label.setText("\u2728 Coincidencias:");
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setTextColor(COLOR_MUTED);
        LinearLayout.LayoutParams lpLab = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpLab.rightMargin = dp(6);
        suggestionsRow.addView(label, lpLab);
        for (String suggestion : chips) {
            TextView pill = new TextView(activity);
            pill.setText(suggestion);
            pill.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
            pill.setTypeface(Typeface.DEFAULT_BOLD);
            pill.setTextColor(COLOR_AMBER);
            pill.setPadding(dp(10), dp(4), dp(10), dp(4));
            pill.setBackground(makeRoundedBg(COLOR_SURFACE, dp(12), dp(1), COLOR_AMBER));
            // Writing the suggestion into the field fires the watcher, which previews and
            // schedules the search, so no explicit search call is needed.
            pill.setOnClickListener(v -> {
                searchInput.setText(suggestion);
                searchInput.setSelection(suggestion.length());
            });
            LinearLayout.LayoutParams lpPill = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpPill.rightMargin = dp(6);
            suggestionsRow.addView(pill, lpPill);
        }
        suggestionsScroll.setVisibility(View.VISIBLE);
    }

    // ================= debounced API search =================

    private void scheduleDebouncedSearch() {
        // Each keystroke cancels the pending search and reposts it. The request therefore runs 260
        // ms after the last keystroke and always from page 1.
        if (debounceRunnable != null) mainHandler.removeCallbacks(debounceRunnable);
        debounceRunnable = () -> executeSearch(1);
        mainHandler.postDelayed(debounceRunnable, 260);
    }

    private void executeSearch(final int page) {
        // Also stops searches queued before a dismissal, since the handler may still be cleared
        // only after this point.
        if (dialog == null || !dialog.isShowing()) return;
        final int seq = ++searchSeq;
        // Set at once so the UI knows which page was requested. It is overwritten with the
        // server's page number on success.
        currentPage = page;
        // A loading note replaces the list only when nothing is cached or when paging. A page-1
        // search keeps the current rows, including any instant preview, until the reply arrives.
        if (lastLoadedTracks.isEmpty() || page > 1) {
            tracksContainer.removeAllViews();
            tracksContainer.addView(makeStatusNote("Buscando canciones en Onda Demo..."));
        }
        // Requests pages of 25 tracks for the current query and filter.
        repo.searchTracksAsync(currentQuery, selectedSubcat, page, 25,
                new StationApiRepository.DataCallback<StationApiRepository.TracksPage>() {
                    @Override
                    public void onSuccess(StationApiRepository.TracksPage result) {
                        // Drops replies from superseded searches and replies that arrive after the
                        // dialog closed.
                        if (seq != searchSeq || dialog == null || !dialog.isShowing()) return;

                        // Registrar telemetría de búsqueda en la primera página con query
                        if (page == 1 && !currentQuery.isEmpty()) {
                            java.util.Map<String, Object> props = java.util.Collections.<String, Object>singletonMap("matched_count", Integer.valueOf(result.totalMatched));
                            com.normelia.radio.AnalyticsTracker.track(activity, "fuzzy_search", props);
                        }

                        // Gather sub-categories from the first server response that has them
                        if (knownSubcats.isEmpty() && !result.subcategories.isEmpty()) {
                            knownSubcats.addAll(result.subcategories);
                        }
                        // An empty reply leaves the previous cache in place, so local preview
                        // keeps filtering the last non-empty page.
                        if (!result.tracks.isEmpty()) {
                            lastLoadedTracks.clear();
                            lastLoadedTracks.addAll(result.tracks);
                        }

                        // Re-rendered on each reply, because knownSubcats may have just been
                        // filled for the first time.
                        renderSubcategoryChips();
                        renderSuggestionsStrip(
                                result.accentedSuggestions,
                                result.matchedArtists,
                                result.tracks);

                        totalPages = Math.max(1, result.totalPages);
                        currentPage = Math.max(1, result.page);
                        String badge;
                        // Browse mode, with no query and no filter, shows the catalog size.
                        // Otherwise the badge shows the match count out of the catalog size.
                        if (currentQuery.isEmpty() && selectedSubcat.isEmpty()) {
                            badge = result.totalCatalogSongs + " canciones en cat\u00e1logo \u00b7 En vivo sin recargar";
                        } else {
                            badge = result.totalMatched + " resultados de " + result.totalCatalogSongs + " canciones";
                        }
                        catalogBadgeView.setText(badge);
                        pageInfoView.setText("P\u00e1g " + currentPage + " / " + totalPages);
                        // Buttons at either end are disabled and dimmed to 0.45 alpha. For
                        // example, page 1 of 3 disables Prev and keeps Next fully opaque and
                        // enabled.
                        prevPageBtn.setEnabled(currentPage > 1);
                        prevPageBtn.setAlpha(currentPage > 1 ? 1f : 0.45f);
                        nextPageBtn.setEnabled(currentPage < totalPages);
                        nextPageBtn.setAlpha(currentPage < totalPages ? 1f : 0.45f);

                        renderTracksList(result.tracks);
                        // New results start at the top rather than at the old scroll position.
                        tracksScroll.smoothScrollTo(0, 0);
                    }

                    @Override
                    public void onError(String message) {
                        // An error replaces the list with a note; badge, page and cache keep their
                        // previous values.
                        if (seq != searchSeq || dialog == null || !dialog.isShowing()) return;
                        tracksContainer.removeAllViews();
                        tracksContainer.addView(makeStatusNote("Error al consultar Jukebox: " + message));
                    }
                });
    }

    // ================= chips =================

    private void renderSubcategoryChips() {
        // Rebuilt from scratch each time so the active highlight follows selectedSubcat. "Todas",
        // with an empty filter, is always first.
        chipRow.removeAllViews();
        addChip("Todas", "");
        for (StationApiRepository.SubcategoryOption opt : knownSubcats) {
            String short_name = opt.name;
            // Only the chip text is shortened, and the first matching rule wins. For example, a
            // name containing "Clásico" with count 42 shows "Rock Clásico (42)", while the click
            // still filters on the full name.
            if (short_name.contains("Cl\u00e1sico")) short_name = "Rock Cl\u00e1sico";
            else if (short_name.contains("Indie")) short_name = "Indie & Alt";
            else if (short_name.contains("Reggae")) short_name = "Reggae & Ska";
            else if (short_name.contains("(EN)")) short_name = "Rock EN";
            addChip(short_name + " (" + opt.count + ")", opt.name);
        }
    }

    private void addChip(String label, final String subcat) {
        // A chip is highlighted when its value equals the current filter; the empty value matches
        // "Todas".
        boolean isActive = subcat.equals(selectedSubcat);
        TextView chip = new TextView(activity);
        chip.setText(label);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        chip.setTypeface(Typeface.DEFAULT_BOLD);
        chip.setTextColor(isActive ? COLOR_BG : COLOR_TEXT);
        chip.setPadding(dp(11), dp(6), dp(11), dp(6));
        chip.setBackground(makeRoundedBg(isActive ? COLOR_AMBER : COLOR_CARD, dp(14), dp(1),
                isActive ? COLOR_AMBER : COLOR_BORDER));
        // Selecting a chip keeps the query, moves the highlight, and restarts from page 1.
        chip.setOnClickListener(v -> {
            selectedSubcat = subcat;
            renderSubcategoryChips();
            executeSearch(1);
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = dp(7);
        chipRow.addView(chip, lp);
    }

    // ================= tracks list with fuzzy highlight =================

    private void renderTracksList(List<StationApiRepository.JukeboxTrack> tracks) {
        // Used by both the instant local preview and server replies; every call discards the
        // previous rows.
        tracksContainer.removeAllViews();
        if (tracks.isEmpty()) {
            // The no-results note quotes the current query, which may be empty when a filter alone
            // returns nothing.
            tracksContainer.addView(makeStatusNote("No encontramos coincidencias para \"" + currentQuery + "\"."));
            return;
        }
        for (StationApiRepository.JukeboxTrack t : tracks) {
            // Result is not used here
            if (!currentQuery.isEmpty()) {
                MonetizationRepository.fuzzyMatch(currentQuery, t.artist, t.title, t.album, t.subcategory);
            }

            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(10), dp(10), dp(10), dp(10));
            row.setBackground(makeRoundedBg(COLOR_CARD, dp(12), dp(1), COLOR_BORDER));

            // album art thumbnail — pinta el logo de la emisora al instante y
            // lo reemplaza por la carátula real cuando termina de cargar.
            ImageView art = new ImageView(activity);
            art.setScaleType(ImageView.ScaleType.CENTER_CROP);
            art.setImageResource(R.mipmap.ic_launcher);
            art.setBackgroundColor(COLOR_SURFACE);
            clipRounded(art, dp(8));
            LinearLayout.LayoutParams lpArt = new LinearLayout.LayoutParams(dp(48), dp(48));
            lpArt.rightMargin = dp(10);
            row.addView(art, lpArt);
            // Image loading is skipped for an empty URL. The callback sets the bitmap only while
            // the dialog is showing, so a late load after dismissal is dropped.
            if (!t.albumArtUrl.isEmpty()) {
                repo.loadImageAsync(t.albumArtUrl, 160, bmp -> {
                    if (bmp != null && dialog != null && dialog.isShowing()) {
                        art.setImageBitmap(bmp);
                    }
                });
            }

            LinearLayout textCol = new LinearLayout(activity);
            textCol.setOrientation(LinearLayout.VERTICAL);

            TextView trackTitle = new TextView(activity);
            // Highlighting applies only when there is a query. The artist line passes COLOR_TEXT
            // so matches stand out against its amber base colour.
            trackTitle.setText(currentQuery.isEmpty() ? t.title :
                    FuzzySearchEngine.highlightMatches(t.title, currentQuery, COLOR_AMBER));
            trackTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            trackTitle.setTypeface(Typeface.DEFAULT_BOLD);
            trackTitle.setTextColor(COLOR_TEXT);
            trackTitle.setMaxLines(1);
            trackTitle.setEllipsize(TextUtils.TruncateAt.END);
            textCol.addView(trackTitle);

            TextView trackArtist = new TextView(activity);
            trackArtist.setText(currentQuery.isEmpty() ? t.artist :
                    FuzzySearchEngine.highlightMatches(t.artist, currentQuery, COLOR_TEXT));
            trackArtist.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
            trackArtist.setTextColor(COLOR_AMBER);
            trackArtist.setMaxLines(1);
            trackArtist.setEllipsize(TextUtils.TruncateAt.END);
            textCol.addView(trackArtist);

            TextView trackSub = new TextView(activity);
            // Joins the duration, then the album and subcategory, each prefixed by " · " only when
            // present. A track with no album gives "<duration> · <subcategory>".
            String subText = StationApiRepository.formatDuration(t.durationSec) +
                    (t.album != null && !t.album.isEmpty() ? " \u00b7 " + t.album : "") +
                    (t.subcategory.isEmpty() ? "" : " \u00b7 " + t.subcategory);
            trackSub.setText(currentQuery.isEmpty() ? subText :
                    FuzzySearchEngine.highlightMatches(subText, currentQuery, COLOR_AMBER));
            trackSub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
            trackSub.setTextColor(COLOR_MUTED);
            trackSub.setMaxLines(1);
            trackSub.setEllipsize(TextUtils.TruncateAt.END);
            textCol.addView(trackSub);

            row.addView(textCol, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            // action button
            if (t.canRequest) {
                Button reqBtn = makeSmallButton(AppLang.t(activity, "Pedir", "Request"), COLOR_CRIMSON, COLOR_TEXT, v -> openComposerFor(t));
                LinearLayout.LayoutParams lpReq = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lpReq.leftMargin = dp(8);
                row.addView(reqBtn, lpReq);
            } else {
                TextView avail = new TextView(activity);
                avail.setText(t.availabilityLabel.isEmpty() ? "Reciente" : t.availabilityLabel);
                avail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
                avail.setTypeface(Typeface.DEFAULT_BOLD);
                avail.setTextColor(COLOR_MUTED);
                avail.setPadding(dp(8), dp(5), dp(8), dp(5));
                avail.setBackground(makeRoundedBg(COLOR_SURFACE, dp(8), dp(1), COLOR_BORDER));
                LinearLayout.LayoutParams lpAvail = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lpAvail.leftMargin = dp(8);
                row.addView(avail, lpAvail);
            }

            LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpRow.bottomMargin = dp(8);
            tracksContainer.addView(row, lpRow);
        }
    }

    // ================= composer =================

    private void openComposerFor(StationApiRepository.JukeboxTrack track) {
        // Before switching track, any previous clip is discarded and the stream resumed. The
        // submit button is reset to enabled with its default label, and any old banner is hidden.
        resetVoiceRecording(true);
        selectedTrack = track;
        composerTrackTitle.setText(track.artist + " \u2014 " + track.title);
        composerSubmitBtn.setEnabled(true);
        composerSubmitBtn.setText("Enviar Petici\u00f3n");
        composerPanel.setVisibility(View.VISIBLE);
        feedbackBanner.setVisibility(View.GONE);
    }

    // ================= voice engine =================

    private void toggleVoiceRecording() {
        // A second tap while recording stops and keeps the clip when it passes the length checks.
        if (isRecordingVoice) {
            stopVoiceRecording(false);
            return;
        }
        // Without permission the request is only started here. Recording begins later from
        // onRequestPermissionsResult if the host forwards the result.
        if (activity.checkSelfPermission("android.permission.RECORD_AUDIO")
                != PackageManager.PERMISSION_GRANTED) {
            // This dialog isn't an Activity: hand the runtime-permission prompt to
            // the host, which forwards the result via onRequestPermissionsResult().
            if (voiceStatusView != null) {
                voiceStatusView.setText("Solicitando permiso de micr\u00f3fono...");
            }
            activity.requestPermissions(
                    new String[] { "android.permission.RECORD_AUDIO" }, REQ_CODE_RECORD_AUDIO);
            return;
        }
        startVoiceRecording();
    }

    private void startVoiceRecording() {
        // Limpia cualquier estado previo, pero SIN devolver aún el stream a su
        // estado original — acabamos de pausarlo.
        resetVoiceRecording(false);
        try {
            // Stores whether the host really paused, so only a real pause is undone on any later
            // stop or reset.
            if (streamDuckCallback != null) {
                streamWasPausedForRec = streamDuckCallback.pauseStreamForRecording();
            }
            // A timestamp in the file name gives each attempt its own cache file.
            voiceClipFile = new File(activity.getCacheDir(),
                    "cabina_voz_" + System.currentTimeMillis() + ".m4a");
            // The Context ctor exists from API 31 up, so branch on SDK at runtime.
            voiceRecorder = (Build.VERSION.SDK_INT >= 31)
                    ? new MediaRecorder(activity)
                    : new MediaRecorder();
            // MediaRecorder requires this order: source, format, encoder, parameters, output file,
            // prepare, start. An out-of-order call throws, and the catch below cleans up.
            voiceRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            voiceRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            voiceRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            voiceRecorder.setAudioSamplingRate(44100);
            voiceRecorder.setAudioEncodingBitRate(128000);
            voiceRecorder.setMaxDuration((int) MAX_VOICE_MS);
            voiceRecorder.setOutputFile(voiceClipFile.getAbsolutePath());
            // Hitting the recorder's maximum duration posts the stop to mainHandler, so it runs on
            // the main thread together with the UI updates it makes.
            voiceRecorder.setOnInfoListener((mr, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    mainHandler.post(() -> stopVoiceRecording(false));
                }
            });
            voiceRecorder.prepare();
            voiceRecorder.start();
            // The recording flag and start time are set only after start succeeded, so a failed
            // start leaves no half-recording state.
            isRecordingVoice = true;
            voiceRecStartMs = System.currentTimeMillis();

            if (voiceRecordBtn != null) voiceRecordBtn.setText("\u23f9 Detener (0.0s)");
            if (voiceStatusView != null) {
                voiceStatusView.setText("\ud83d\udd34 GRABANDO \u2014 Habla claro (se detiene autom\u00e1ticamente a los 12s).");
                voiceStatusView.setTextColor(COLOR_CRIMSON);
            }
            // Ticks every 120 ms, updating the label to one decimal capped at 12.0; for example,
            // 5340 ms elapsed shows "Detener (5.3s)". It stops the recording itself once elapsed
            // reaches MAX_VOICE_MS, as a second cutoff next to the recorder limit.
            voiceTickRunnable = new Runnable() {
                @Override public void run() {
                    // A tick already queued when recording stops finds the flag cleared and does
                    // nothing.
                    if (!isRecordingVoice) return;
                    long elapsed = System.currentTimeMillis() - voiceRecStartMs;
                    double secs = Math.min(12.0, elapsed / 1000.0);
                    if (voiceRecordBtn != null) {
                        voiceRecordBtn.setText(String.format(Locale.US, "\u23f9 Detener (%.1fs)", secs));
                    }
                    if (elapsed >= MAX_VOICE_MS) {
                        stopVoiceRecording(false);
                    } else {
                        mainHandler.postDelayed(this, 120);
                    }
                }
            };
            mainHandler.postDelayed(voiceTickRunnable, 120);
        } catch (Exception e) {
            // En fallo de inicio sí limpiamos y soltamos el stream de inmediato.
            // The recorder never started, so reset does not stop it: it is released here.
            if (voiceRecorder != null) {
                try { voiceRecorder.release(); } catch (Exception ignored) { }
                voiceRecorder = null;
            }
            resetVoiceRecording(true);
            if (voiceStatusView != null) {
                voiceStatusView.setText("No se pudo iniciar el micr\u00f3fono: " + e.getMessage());
                voiceStatusView.setTextColor(COLOR_AMBER);
            }
        }
    }

    /**
     * With cancel true, any clip is discarded without a message. With cancel false, the clip is
     * kept when it is long enough, otherwise a too-short message is shown.
     */
    private void stopVoiceRecording(boolean cancel) {
        if (voiceTickRunnable != null) {
            mainHandler.removeCallbacks(voiceTickRunnable);
            voiceTickRunnable = null;
        }
        // Elapsed time is read before the flag is cleared. The clamp to 0 guards against the wall
        // clock moving backwards.
        long elapsed = Math.max(0, System.currentTimeMillis() - voiceRecStartMs);
        isRecordingVoice = false;

        if (voiceRecorder != null) {
            // MediaRecorder.stop throws when nothing usable was recorded, so each call is guarded
            // separately and release is attempted anyway.
            try { voiceRecorder.stop(); } catch (Exception ignored) { }
            try { voiceRecorder.release(); } catch (Exception ignored) { }
            voiceRecorder = null;
        }

        // Libera el stream en CUALQUIER desenlace de la grabación. Ningún path
        // hace return antes de este bloque, así que el stream no queda congelado.
        if (streamWasPausedForRec && streamDuckCallback != null) {
            streamWasPausedForRec = false;
            streamDuckCallback.resumeStreamAfterRecording();
        }

        // A clip is accepted only when not cancelled, the file exists, it holds at least 1500
        // bytes and at least 1000 ms elapsed. For example, a stop at 800 ms is rejected and
        // deleted; a stop at 4200 ms with a 60 KB file shows "4.2s".
        if (!cancel && voiceClipFile != null && voiceClipFile.exists() &&
                voiceClipFile.length() >= 1500 && elapsed >= 1000) {
            double dur = Math.min(12.0, elapsed / 1000.0);
            if (voiceRecordBtn != null) voiceRecordBtn.setText("\ud83c\udf99\ufe0f Regrabar");
            if (voicePlayBtn != null) {
                voicePlayBtn.setText("\u25b6 Escuchar");
                voicePlayBtn.setVisibility(View.VISIBLE);
            }
            if (voiceClearBtn != null) voiceClearBtn.setVisibility(View.VISIBLE);
            if (voiceStatusView != null) {
                voiceStatusView.setText(String.format(Locale.US,
                        "\u2705 Saludo listo (%.1fs). Pulsa Enviar Petici\u00f3n para enviarlo a cabina.", dur));
                voiceStatusView.setTextColor(COLOR_GREEN);
            }
        } else {
            // A rejected or cancelled clip is deleted and the controls return to their initial
            // state. The amber message appears only for a rejected, not a cancelled, attempt.
            if (voiceClipFile != null && voiceClipFile.exists()) voiceClipFile.delete();
            voiceClipFile = null;
            if (voiceRecordBtn != null) voiceRecordBtn.setText("\ud83c\udf99\ufe0f Grabar (12s)");
            if (voicePlayBtn != null) voicePlayBtn.setVisibility(View.GONE);
            if (voiceClearBtn != null) voiceClearBtn.setVisibility(View.GONE);
            if (!cancel && voiceStatusView != null) {
                voiceStatusView.setText("Grabaci\u00f3n muy corta (m\u00ednimo 1.2s). Intenta grabar de nuevo.");
                voiceStatusView.setTextColor(COLOR_AMBER);
            }
        }
    }

    private void toggleVoicePreview() {
        // A second tap stops playback, because the player field is non-null only while a preview
        // is active.
        if (voicePreviewPlayer != null) {
            stopVoicePreview();
            return;
        }
        if (voiceClipFile == null || !voiceClipFile.exists()) return;
        try {
            voicePreviewPlayer = new MediaPlayer();
            voicePreviewPlayer.setDataSource(voiceClipFile.getAbsolutePath());
            // On completion the player is released and the label reset, so the next tap starts a
            // fresh player.
            voicePreviewPlayer.setOnCompletionListener(mp -> stopVoicePreview());
            voicePreviewPlayer.prepare();
            voicePreviewPlayer.start();
            if (voicePlayBtn != null) voicePlayBtn.setText("\u23f9 Parar");
        } catch (Exception e) {
            // Releases a partly set-up player and restores the play label after any setup failure.
            stopVoicePreview();
        }
    }

    private void stopVoicePreview() {
        if (voicePreviewPlayer != null) {
            try { voicePreviewPlayer.stop(); } catch (Exception ignored) { }
            try { voicePreviewPlayer.release(); } catch (Exception ignored) { }
            voicePreviewPlayer = null;
        }
        if (voicePlayBtn != null) voicePlayBtn.setText("\u25b6 Escuchar");
    }

    private void resetVoiceRecording(boolean releaseStream) {
        // Preview playback is stopped first so the clip file is no longer in use before it is
        // deleted below.
        stopVoicePreview();
        // While recording, stopVoiceRecording(true) resumes the stream itself. Otherwise a paused
        // stream is resumed only when releaseStream is true; startVoiceRecording passes false so
        // its own pause is not undone.
        if (isRecordingVoice) {
            stopVoiceRecording(true);
        } else if (releaseStream && streamWasPausedForRec && streamDuckCallback != null) {
            streamWasPausedForRec = false;
            streamDuckCallback.resumeStreamAfterRecording();
        }
        if (voiceClipFile != null && voiceClipFile.exists()) {
            voiceClipFile.delete();
        }
        voiceClipFile = null;
        if (voiceRecordBtn != null) voiceRecordBtn.setText("\ud83c\udf99\ufe0f Grabar (12s)");
        if (voicePlayBtn != null) voicePlayBtn.setVisibility(View.GONE);
        if (voiceClearBtn != null) voiceClearBtn.setVisibility(View.GONE);
        if (voiceStatusView != null) {
            voiceStatusView.setText("Opcional: graba hasta 12 segundos saludando al aire justo antes de tu canci\u00f3n.");
            voiceStatusView.setTextColor(COLOR_MUTED);
        }
    }

    /**
     * Reads the whole clip into memory and returns it as one unwrapped Base64 line, or null when
     * there is no clip or reading fails. At 128 kbit/s, 12 s is about 192,000 bytes of audio,
     * roughly 256,000 Base64 characters.
     */
    private String readVoiceClipBase64() {
        if (voiceClipFile == null || !voiceClipFile.exists()) return null;
        try (FileInputStream fis = new FileInputStream(voiceClipFile);
             ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = fis.read(buf)) > 0) baos.write(buf, 0, n);
            return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    private void submitSelectedTrack() {
        // Ends a running recording first, keeping the clip if it passes the checks, and stops
        // preview so the file can be read. The button is disabled until a callback re-enables it,
        // which blocks duplicate submissions.
        if (selectedTrack == null) return;
        if (isRecordingVoice) stopVoiceRecording(false);
        stopVoicePreview();

        final String voiceB64 = readVoiceClipBase64();
        composerSubmitBtn.setEnabled(false);
        composerSubmitBtn.setText(voiceB64 != null ? "Procesando saludo..." : "Enviando...");

        String who = requesterInput.getText() != null ? requesterInput.getText().toString().trim() : "";
        String dednote = dedicationInput.getText() != null ? dedicationInput.getText().toString().trim() : "";

        // The MIME type matches the MPEG-4 container the recorder writes. A null clip is passed
        // through as-is when there is no greeting.
        repo.submitSongRequestAsync(selectedTrack.id, who, dednote, voiceB64, "audio/mp4",
                new StationApiRepository.DataCallback<StationApiRepository.RequestResult>() {
                    @Override
                    public void onSuccess(StationApiRepository.RequestResult result) {
                        // A reply after dismissal is dropped without touching the views.
                        if (dialog == null || !dialog.isShowing()) return;
                        composerSubmitBtn.setEnabled(true);
                        composerSubmitBtn.setText("Enviar Petici\u00f3n");
                        showFeedback(result.ok, result.message);
                        // On success, the dedication and clip are cleared but the name is kept for
                        // the next request, and the current page is reloaded to refresh
                        // availability. When ok is false the composer stays open with its inputs
                        // and clip for another attempt.
                        if (result.ok) {
                            dedicationInput.setText("");
                            resetVoiceRecording(true);
                            selectedTrack = null;
                            composerPanel.setVisibility(View.GONE);
                            executeSearch(currentPage); // refresh availability
                        }
                    }

                    @Override
                    public void onError(String message) {
                        // A failed request re-enables the button and keeps the composer, inputs
                        // and clip unchanged.
                        if (dialog == null || !dialog.isShowing()) return;
                        composerSubmitBtn.setEnabled(true);
                        composerSubmitBtn.setText("Enviar Petici\u00f3n");
                        showFeedback(false, "Error al enviar petici\u00f3n: " + message);
                    }
                });
    }

    private void showFeedback(boolean ok, String message) {
        // The banner stays visible until openComposerFor hides it. Green with dark text signals
        // success; crimson with light text signals failure.
        feedbackBanner.setText(message);
        feedbackBanner.setTextColor(ok ? COLOR_BG : COLOR_TEXT);
        feedbackBanner.setBackground(makeRoundedBg(ok ? COLOR_GREEN : COLOR_CRIMSON, dp(10), 0, 0));
        feedbackBanner.setVisibility(View.VISIBLE);
    }

    // ================= micro factories =================

    private TextView makeStatusNote(String text) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        tv.setTextColor(COLOR_MUTED);
        tv.setPadding(dp(4), dp(14), dp(4), dp(14));
        return tv;
    }

    private Button makeSmallButton(String label, int bgColor, int textColor, View.OnClickListener listener) {
        // Clears both the View and TextView minimum sizes and turns off all-caps, so theme
        // defaults do not stretch these compact pill buttons.
        Button btn = new Button(activity);
        btn.setText(label);
        btn.setAllCaps(false);
        btn.setMinimumHeight(0);
        btn.setMinHeight(0);
        btn.setMinimumWidth(0);
        btn.setMinWidth(0);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setTextColor(textColor);
        btn.setPadding(dp(12), dp(8), dp(12), dp(8));
        btn.setBackground(makeRoundedBg(bgColor, dp(9), 0, 0));
        btn.setOnClickListener(listener);
        return btn;
    }

    private void clipRounded(View v, final int radiusPx) {
        // The outline reads the view's size each time it is queried, so the rounded clip follows
        // layout changes. Clipping to the outline makes the image itself respect the corners.
        v.setClipToOutline(true);
        v.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radiusPx);
            }
        });
    }

    private GradientDrawable makeRoundedBg(int color, int radius, int strokeWidth, int strokeColor) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        gd.setCornerRadius(radius);
        // A stroke width of 0 draws no border, which the buttons and banner use.
        if (strokeWidth > 0) gd.setStroke(strokeWidth, strokeColor);
        return gd;
    }

    private int dp(int value) {
        // Converts dp to pixels for the current display and rounds to the nearest pixel. For
        // example, at density 2.75, dp(14) is 38.5, which rounds to 39.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics()));
    }
}

/*
 * Builds the main screen's views in code: a sponsor ribbon, a rotating promo strip, scrollable
 * Sponsors and Advertise overlays, and a bottom bar with four tab labels and a compact play
 * button. Each builder stores the views it creates in fields. applyLanguageUi then rewrites their
 * text in Spanish or English, skipping any field that is still null. selectTab shows one of four
 * scroll views, using the same index order as the tab buttons (0 Live, 1 Magazine, 2 Sponsors, 3
 * Advertise), and logs a screen view. The builders must run before selectTab, which uses the
 * scroll views, promo strip and tab buttons without null checks.
 */
package com.normelia.radio;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * Shared palette for every view built here. The colors are parsed once when the class loads,
     * so the builders and selectTab reuse the same int values.
     */
    private static final int COLOR_BG = Color.parseColor("#0A0A0F");
    private static final int COLOR_SURFACE = Color.parseColor("#13131F");
    private static final int COLOR_CARD = Color.parseColor("#1A1A2B");
    private static final int COLOR_BORDER = Color.parseColor("#2A2A40");
    private static final int COLOR_CRIMSON = Color.parseColor("#FF1E56");
    private static final int COLOR_AMBER = Color.parseColor("#F59E0B");
    private static final int COLOR_TEXT = Color.parseColor("#F8FAFC");
    private static final int COLOR_MUTED = Color.parseColor("#94A3B8");

    private LinearLayout advertiseCol;
    private TextView advertiseHeadingView;
    private TextView advertiseLangBtn;
    private ScrollView advertiseScroll;
    private TextView advertiseSubView;
    private AppUpdateHelper appUpdateHelper;
    private TextView brandSubtitleView;
    private CastDeviceController castController;
    private Button jukeboxBtn;
    private TextView langToggleBtn;
    private ScrollView livePlayerScroll;
    private LiveScheduleController liveScheduleController;
    private MagazineViewController magazineController;
    private ScrollView magazineScroll;
    private MonetizationRepository monetizationRepo;
    private TextView networkBadge;
    private Button playPauseBtn;
    private LinearLayout promoStrip;
    private TextView quickNavPlayBtn;
    private Button revistaShortcutBtn;
    private EditText sponsorSearchInput;
    private LinearLayout sponsorsCol;
    private TextView sponsorsHeadingView;
    private TextView sponsorsLangBtn;
    private LinearLayout sponsorsListContainer;
    private TextView sponsorsRefreshBtn;
    private ScrollView sponsorsScroll;
    private LiveStoryCardsController storyCardsController;
    /**
     * Holds one label per tab, in the same order as the overlays that selectTab toggles.
     * buildBottomNav creates it and applyLanguageUi relabels it.
     */
    private TextView[] tabButtons;
    /**
     * When true, selectTab keeps the promo strip hidden even on the Live tab.
     */
    private boolean isLandscapeMode = false;
    /**
     * Last known playback flags, read only by applyLanguageUi to choose the play button label. If
     * both are true, the playing label wins over the connecting one.
     */
    private boolean lastIsPlayingState = false;
    private boolean lastIsConnectingState = false;
    /**
     * Set by selectTab to whatever index it receives, with no range check.
     */
    private int activeTab = 0;
    /**
     * Current search text, replaced on every keystroke. The TextWatcher maps a null sequence to
     * "", so this field is never null.
     */
    private String sponsorQuery = "";
    /**
     * Promo entries for the strip. An empty list keeps the strip hidden in selectTab and makes a
     * strip tap open the Advertise tab. The list is final, so the click listener always reads this
     * same instance.
     */
    private final List<PromoTickerItem> tickerItems = new ArrayList<>();
    /**
     * This index may grow past the list size; the click handler reduces it modulo the size before
     * use.
     */
    private int tickerIndex = 0;
    private LinearLayout advertiseListContainer;
    private TextView promoBadgeView;
    private TextView promoTextView;
    private TextView presentedBadgeView;
    private TextView presentedTitleView;

    /**
     * Immutable ticker entry. In the strip's click handler, opensAdvertiseTab takes precedence
     * over url and sponsorId.
     */
    private static final class PromoTickerItem {
        final String badge;
        final String text;
        final String url;
        final String sponsorId;
        final boolean opensAdvertiseTab;

        PromoTickerItem(String badge, String text, String url, String sponsorId, boolean opensAdvertiseTab) {
            this.badge = badge;
            this.text = text;
            this.url = url;
            this.sponsorId = sponsorId;
            this.opensAdvertiseTab = opensAdvertiseTab;
        }
    }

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

}

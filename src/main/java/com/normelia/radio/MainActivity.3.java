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
package com.normelia.radio;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Palette shared by every card and row built below; the cards and pills also mix in one-off
     * colors parsed inline.
     */
    private static final int COLOR_CARD = Color.parseColor("#1A1A2B");
    private static final int COLOR_BORDER = Color.parseColor("#2A2A40");
    private static final int COLOR_AMBER = Color.parseColor("#F59E0B");
    private static final int COLOR_GREEN = Color.parseColor("#10B981");
    private static final int COLOR_TEXT = Color.parseColor("#F8FAFC");
    private static final int COLOR_MUTED = Color.parseColor("#94A3B8");

    private LinearLayout rootLayout;

    private LinearLayout livePlayerCol;
    private LinearLayout sponsorsCol;
    private LinearLayout advertiseCol;
    private LinearLayout bottomNavBar;
    private TextView[] tabButtons;

    private ImageView albumArtView;
    private ImageView brandWordmarkView;
    private LinearLayout brandBar;
    private TextView brandSubtitleView;
    private Button playPauseBtn;
    private Button jukeboxBtn;
    private LinearLayout presentedRibbon;
    private LinearLayout promoStrip;

    /**
     * Promo entries; an empty list keeps the promo strip hidden no matter which tab is active or
     * how the screen is turned.
     */
    private final List<PromoTickerItem> tickerItems = new ArrayList<>();

    /**
     * Signature of the dedications list last drawn; it starts empty, so the first render with at
     * least a language prefix always rebuilds.
     */
    private String lastDedicationsSig = "";
    /**
     * System bar insets in pixels, read by applySystemBarInsets; left, top and right go on the
     * root, while bottom goes on the bottom navigation bar.
     */
    private int insetLeftPx = 0;
    private int insetTopPx = 0;
    private int insetRightPx = 0;
    private int insetBottomPx = 0;
    /**
     * Set by applyOrientationLayout before it calls applySystemBarInsets, which reads it to size
     * the navigation bar padding.
     */
    private boolean isLandscapeMode = false;
    /**
     * When true, the story fallback says the story returns with the next song instead of saying it
     * is loading.
     */
    private boolean isAdModeActive = false;

    /** Índice de pestaña activa en la barra inferior. */
    private int activeTab = 0;

    private JukeboxPopupDialog jukeboxPopup;
    private StationApiRepository.NowPlayingPayload latestServerNowPlaying;
    private MagazineViewController magazineController;
    private LiveStoryCardsController storyCardsController;
    private LiveScheduleController liveScheduleController;

    /**
     * False selects the story panel and true the schedule panel; read only by syncCompanionCardUi.
     */
    private boolean companionShowingSchedule = false;

    private LinearLayout companionCard;
    private TextView companionTabStoryBtn;
    private TextView companionTabScheduleBtn;
    private LinearLayout storyTabFallbackBox;
    private TextView storyTabFallbackText;
    private TextView storyTabFallbackBtn;

    private LinearLayout dedicationsListContainer;
    private TextView dedicationsHeadingView;
    private TextView dedicationsLivePillView;
    private TextView dedicationsSendBtn;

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

}

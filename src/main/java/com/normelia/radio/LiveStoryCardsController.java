/*
 * The story panel of the companion card: a few short cards about the playing track, composed only
 * from the fields the caller passes (artist, title, album, subcategory). On the live cover the
 * shown card advances with the track's elapsed seconds. Live request and mystery backstory
 * segments get their own cards. During an ad break, or with an empty track, there is no story.
 */
package com.normelia.radio;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class LiveStoryCardsController {

    private static final double CARD_SEC = 20.0; // seconds per card

    private final Activity activity;
    private final Runnable languageToggle;
    private final LinearLayout root;
    private final TextView headerView;
    private final TextView counterView;
    private final TextView langPill;
    private final TextView kickerView;
    private final TextView bodyView;
    private final TextView sourceView;

    private Runnable onAvailabilityChanged;
    private boolean embedded, destroyed;
    private String artist = "", title = "", album = "", subcategory = "";
    private boolean adBreak = true, live = true;
    private String trackKey = "";
    private int cardIndex;

    public LiveStoryCardsController(Activity activity, Runnable languageToggle) {
        this.activity = activity;
        this.languageToggle = languageToggle;
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        headerView = makeText(9.5f, true, COLOR_AMBER);
        headerView.setLetterSpacing(0.04f);
        header.addView(headerView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        counterView = makeText(9.5f, true, COLOR_MUTED);
        header.addView(counterView);
        langPill = makeText(10f, true, Color.parseColor("#FDE68A"));
        langPill.setPadding(dp(8), dp(3), dp(8), dp(3));
        langPill.setBackground(makeRoundedBg(Color.parseColor("#0F172A"), dp(16), dp(1), COLOR_AMBER));
        langPill.setOnClickListener(v -> { if (this.languageToggle != null) this.languageToggle.run(); });
        LinearLayout.LayoutParams pillLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pillLp.leftMargin = dp(8);
        header.addView(langPill, pillLp);
        LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerLp.bottomMargin = dp(6);
        root.addView(header, headerLp);

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(10), dp(8), dp(10), dp(9));
        card.setBackground(makeRoundedBg(COLOR_CARD_BG, dp(10), dp(1), COLOR_CARD_BORDER));
        kickerView = makeText(9.5f, true, COLOR_ROSE);
        card.addView(kickerView);
        bodyView = makeText(12.5f, false, COLOR_TEXT);
        bodyView.setLineSpacing(0f, 1.15f);
        bodyView.setPadding(0, dp(3), 0, dp(3));
        card.addView(bodyView);
        sourceView = makeText(9.8f, false, COLOR_MUTED);
        sourceView.setMaxLines(1);
        sourceView.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(sourceView);
        root.addView(card, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        applyFrame();
        render();
    }

    /** Embedded in the companion card: no own frame or padding; the host controls visibility. */
    public void setEmbeddedMode(boolean embedded) {
        this.embedded = embedded;
        applyFrame();
        render();
    }

    /** Called whenever hasVisibleStory() changes. */
    public void setOnAvailabilityChanged(Runnable listener) {
        this.onAvailabilityChanged = listener;
    }

    public View getCardView() {
        return root;
    }

    public boolean hasVisibleStory() {
        return !destroyed && !buildCards(false).isEmpty();
    }

    /**
     * isLive is false while a past track is browsed: its cards are shown without the live label
     * and do not advance with playback time.
     */
    public void updateForTrack(String artist, String title, String album, String subcategory,
                               boolean isAdBreak, boolean isLive) {
        if (destroyed) return;
        String a = clean(artist), t = clean(title), al = clean(album), sc = clean(subcategory);
        String key = a + "\n" + t + "\n" + al + "\n" + sc + "\n" + isAdBreak + "\n" + isLive;
        if (key.equals(trackKey)) return;
        boolean before = hasVisibleStory();
        this.artist = a; this.title = t; this.album = al; this.subcategory = sc;
        this.adBreak = isAdBreak; this.live = isLive; trackKey = key;
        cardIndex = 0;
        render();
        if (before != hasVisibleStory() && onAvailabilityChanged != null) onAvailabilityChanged.run();
    }

    public void updateElapsedSec(double elapsed) {
        if (destroyed || !live) return;
        int count = buildCards(false).size();
        if (count == 0) return;
        int next = (int) (Math.max(0d, elapsed) / CARD_SEC) % count;
        if (next == cardIndex) return;
        cardIndex = next;
        render();
    }

    public void applyLanguage() {
        if (destroyed) return;
        render();
    }

    public void destroy() {
        destroyed = true;
        onAvailabilityChanged = null;
        root.setVisibility(View.GONE);
    }

    /** Each card is {kicker, body}, in the requested language. */
    private List<String[]> buildCards(boolean en) {
        List<String[]> cards = new ArrayList<>();
        if (adBreak || (title.isEmpty() && artist.isEmpty())) return cards;
        String upper = (title + " " + artist).toUpperCase(Locale.ROOT);
        if (upper.contains("PEDIDO EN VIVO") || upper.contains("LIVE REQUEST") || upper.contains("REQUEST INTRO")) {
            cards.add(new String[]{en ? "LIVE REQUEST" : "PEDIDO EN VIVO", en
                    ? "A listener request is on the air: the story and the song play right after this."
                    : "Un pedido de la audiencia está al aire: la historia y la rola suenan enseguida."});
            return cards;
        }
        if (upper.contains("HISTORIA MISTERIOSA") || upper.contains("MYSTERY BACKSTORY") || upper.contains("HISTORIAS DEL ROCK")) {
            cards.add(new String[]{en ? "MYSTERY BACKSTORY" : "HISTORIA MISTERIOSA", en
                    ? "Listen to the live backstory and guess which song it is about."
                    : "Escucha la historia en vivo y adivina de qué rola se trata."});
            cards.add(new String[]{en ? "CAN YOU GUESS IT?" : "¿ADIVINAS LA ROLA?", en
                    ? "The song is revealed when the story ends."
                    : "La rola se revela al terminar la historia."});
            return cards;
        }
        String qt = en ? "\"" + title + "\"" : "«" + title + "»";
        String song = title.isEmpty() ? artist
                : artist.isEmpty() ? qt : qt + (en ? " by " : " de ") + artist;
        cards.add(new String[]{live ? (en ? "NOW PLAYING" : "SUENA AHORA") : (en ? "PLAYED EARLIER" : "SONÓ ANTES"),
                song + "."});
        if (!album.isEmpty()) {
            String qa = en ? "\"" + album + "\"" : "«" + album + "»";
            String who = title.isEmpty() ? (en ? "This track" : "Esta rola") : qt;
            cards.add(new String[]{en ? "THE ALBUM" : "EL ÁLBUM", en
                    ? who + " comes from the album " + qa + (artist.isEmpty() ? "" : " by " + artist) + "."
                    : who + " viene del álbum " + qa + (artist.isEmpty() ? "" : " de " + artist) + "."});
        }
        if (!subcategory.isEmpty()) {
            cards.add(new String[]{en ? "IN ROTATION" : "EN ROTACIÓN", en
                    ? "This track plays in the station's " + subcategory + " rotation."
                    : "Esta rola suena en la rotación " + subcategory + " de la estación."});
        }
        return cards;
    }

    private void render() {
        boolean en = AppLang.isEn(activity);
        List<String[]> cards = buildCards(en);
        if (!embedded) root.setVisibility(cards.isEmpty() || destroyed ? View.GONE : View.VISIBLE);
        langPill.setText(AppLang.togglePillLabel(activity));
        headerView.setText(live ? AppLang.t(activity, "● HISTORIA EN VIVO", "● LIVE BACKSTORY")
                : AppLang.t(activity, "● HISTORIA · CANCIÓN ANTERIOR", "● BACKSTORY · EARLIER TRACK"));
        if (cards.isEmpty()) {
            for (TextView v : new TextView[]{counterView, kickerView, bodyView, sourceView}) v.setText("");
            return;
        }
        cardIndex = Math.max(0, Math.min(cards.size() - 1, cardIndex));
        String[] card = cards.get(cardIndex);
        counterView.setText(cards.size() > 1 ? (cardIndex + 1) + "/" + cards.size() : "");
        kickerView.setText(card[0]);
        bodyView.setText(card[1]);
        sourceView.setText(title.isEmpty() || artist.isEmpty() ? title + artist : artist + " — " + title);
    }

    private void applyFrame() {
        if (embedded) {
            root.setBackground(null);
            root.setPadding(0, 0, 0, 0);
        } else {
            root.setBackground(makeRoundedBg(Color.parseColor("#131524"), dp(15), dp(1), Color.parseColor("#6E4F14")));
            root.setPadding(dp(12), dp(10), dp(12), dp(12));
        }
    }

    private TextView makeText(float sp, boolean bold, int color) {
        TextView tv = new TextView(activity);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextColor(color);
        return tv;
    }

    private static String clean(String s) {
        return s == null ? "" : s.trim();
    }

    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    private GradientDrawable makeRoundedBg(int color, int radius, int strokePx, int strokeColor) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(color);
        d.setCornerRadius(radius);
        if (strokePx > 0) d.setStroke(strokePx, strokeColor);
        return d;
    }

    private static final int COLOR_CARD_BG = Color.parseColor("#1A1526");
    private static final int COLOR_CARD_BORDER = Color.parseColor("#3B2A4D");
    private static final int COLOR_AMBER = Color.parseColor("#F59E0B");
    private static final int COLOR_ROSE = Color.parseColor("#FDA4AF");
    private static final int COLOR_TEXT = Color.parseColor("#FFFFFF");
    private static final int COLOR_MUTED = Color.parseColor("#94A3B8");
}

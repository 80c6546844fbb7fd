/*
 * Fetches a live radio schedule as JSON from a fixed endpoint, keeps the current show, the next
 * show and a short merged list of upcoming shows, and draws that list as rows in a vertical layout
 * it owns. Network reads and JSON parsing run on a single background thread. Every change to state
 * and views is posted back to the main thread, which calls renderList and then the listener. A
 * self-rescheduling runnable repeats the fetch every minute until destroy() is called. Display
 * text is Spanish by default; in English mode, known Spanish titles, hosts, descriptions and day
 * labels are swapped for fixed English strings by substring match.
 */
package com.normelia.radio;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LiveScheduleController {

    public static final String SCHEDULE_URL = "https://nebulafm.example/api/live/schedule";
    /**
     * Poll interval in milliseconds, used both for the first delayed post in startPolling and for
     * each time pollRunnable reposts itself.
     */
    private static final long REFRESH_MS = 60_000;

    /**
     * Immutable row model. isLive and isNext are set by the caller of parseShow, not read from the
     * JSON, and renderList checks isLive before isNext when choosing colours and badges.
     */
    public static final class ScheduleShow {
        public final int eventId;
        public final String title;
        public final String host;
        public final String desc;
        public final String timeRangeLabel;
        public final String dayLabel;
        public final boolean isLive;
        public final boolean isNext;

        ScheduleShow(int eventId, String title, String host, String desc, String timeRangeLabel,
                   String dayLabel, boolean isLive, boolean isNext) {
            this.eventId = eventId;
            this.title = title;
            this.host = host;
            this.desc = desc;
            this.timeRangeLabel = timeRangeLabel;
            this.dayLabel = dayLabel;
            this.isLive = isLive;
            this.isNext = isNext;
        }
    }

    public interface OnScheduleUpdatedListener {
        void onScheduleUpdated(ScheduleShow current, ScheduleShow next);
    }

    private final Activity activity;
    private final OnScheduleUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final LinearLayout container;

    private final List<ScheduleShow> shows = new ArrayList<>();
    /**
     * currentShow, nextShow, serverNowCt and shows are written only inside the main-thread post in
     * refreshAsync, so renderList and the listener see all four swapped together.
     */
    private ScheduleShow currentShow;
    private ScheduleShow nextShow;
    private String serverNowCt = "";
    private boolean destroyed;

    /**
     * Runs on the main looper and posts itself again after each fetch. The destroyed check stops
     * the loop even if a post was already queued when destroy ran.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (destroyed) return;
            refreshAsync();
            mainHandler.postDelayed(this, REFRESH_MS);
        }
    };

    public LiveScheduleController(Activity activity, OnScheduleUpdatedListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        // Draws the "syncing" placeholder at once, because shows starts empty.
        renderList();
    }

    public View getScheduleView() {
        return container;
    }

    public void startPolling() {
        // Drops any pending poll first, so calling startPolling twice does not start two parallel
        // one-minute loops.
        mainHandler.removeCallbacks(pollRunnable);
        refreshAsync();
        mainHandler.postDelayed(pollRunnable, REFRESH_MS);
    }

    /**
     * Redraws and re-notifies from the data already held, with no network call, so a language
     * switch shows up at once.
     */
    public void applyLanguage() {
        if (destroyed) return;
        renderList();
        if (listener != null) listener.onScheduleUpdated(currentShow, nextShow);
    }

    public String formatLiveShowSubline() {
        boolean en = AppLang.isEn(activity);
        // The fallback banner is shown until a successful fetch has produced a current show.
        if (currentShow == null || currentShow.title.isEmpty()) {
            return en ? "● ¡Yo Soy Nebula FM! · 24/7 Live Schedule ▾"
                    : "● ¡Yo Soy Nebula FM! · Programación En Vivo 24/7 ▾";
        }
        String title = localizeShowTitle(currentShow.title, en);
        return en ? "● ON AIR: " + title + " ▾" : "● EN VIVO: " + title + " ▾";
    }

    /**
     * The destroyed check runs before execute, because the executor rejects new tasks once destroy
     * has called shutdownNow.
     */
    public void refreshAsync() {
        if (destroyed) return;
        executor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(SCHEDULE_URL);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(9000);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", AppLang.userAgent());
                // On a non-200 status, ok=false, or any thrown exception, the task returns without
                // posting anything. The previous schedule stays on screen and the listener is not
                // called.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;

                StringBuilder sb = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                }

                JSONObject root = new JSONObject(sb.toString());
                if (!root.optBoolean("ok", false)) return;

                String nowCt = root.optString("server_now_ct", "").trim();
                JSONObject openObj = root.optJSONObject("current_show");
                JSONObject nextObj = root.optJSONObject("next_show");
                JSONArray timeline = root.optJSONArray("upcoming_events");

                ScheduleShow openSlot = parseShow(openObj, true, false);
                ScheduleShow next = parseShow(nextObj, false, true);
                // merged is the display order: the live show first, then timeline entries in
                // server order. seen holds showKey values so the same slot is never listed twice.
                List<ScheduleShow> merged = new ArrayList<>();
                Set<String> seen = new LinkedHashSet<>();

                if (openSlot != null) {
                    merged.add(openSlot);
                    seen.add(showKey(openSlot));
                }

                if (timeline != null) {
                    for (int i = 0; i < timeline.length(); i++) {
                        JSONObject obj = timeline.optJSONObject(i);
                        // The entry matching next_show is flagged as up next only near the top of the list
                        ScheduleShow show = parseShow(obj, false, next != null && obj != null
                                && obj.optInt("event_id", -1) == next.eventId && merged.size() <= 1);
                        if (show == null) continue;
                        String key = showKey(show);
                        // A timeline entry identical to the live show (same id, title and time
                        // range) is skipped here, so the live row is not repeated without its ON
                        // AIR styling.
                        if (seen.contains(key)) continue;
                        seen.add(key);
                        merged.add(show);
                        // Caps the list at six rows, counting the live show.
                        if (merged.size() >= 6) break;
                    }
                } else if (next != null && !seen.contains(showKey(next))) {
                    merged.add(next);
                }

                // All locals captured here are final or effectively final, built on the worker
                // thread and handed over whole. The destroyed check keeps a fetch that finishes
                // after destroy from touching views.
                mainHandler.post(() -> {
                    if (destroyed) return;
                    serverNowCt = nowCt;
                    currentShow = openSlot;
                    nextShow = next;
                    shows.clear();
                    shows.addAll(merged);
                    renderList();
                    if (listener != null) listener.onScheduleUpdated(currentShow, nextShow);
                });
            } catch (Exception ignored) {
            } finally {
                // Runs on every exit path, including the early returns above.
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * Returns null when obj is missing or its trimmed title is empty, so every ScheduleShow has a
     * non-empty title. A missing event_id becomes 0 and missing strings become "". day_label falls
     * back to days_label.
     */
    private ScheduleShow parseShow(JSONObject obj, boolean isLive, boolean isNext) {
        if (obj == null) return null;
        String title = obj.optString("title", "").trim();
        if (title.isEmpty()) return null;
        return new ScheduleShow(
                obj.optInt("event_id", 0),
                title,
                obj.optString("host", "").trim(),
                obj.optString("desc", "").trim(),
                obj.optString("time_range_label", "").trim(),
                obj.optString("day_label", obj.optString("days_label", "")).trim(),
                isLive, isNext
        );
    }

    /**
     * Identity for de-duplication, with the title and time range compared case-insensitively. For
     * example, id 12, title "Hora Dorada" and range "20:00 - 22:00" give "12|hora dorada|20:00 -
     * 22:00". Two entries with the same title but different ids are kept as separate rows.
     */
    private String showKey(ScheduleShow show) {
        return show.eventId + "|" + show.title.toLowerCase(Locale.ROOT) + "|"
                + show.timeRangeLabel.toLowerCase(Locale.ROOT);
    }

    private void renderList() {
        // Rebuilds every child view from scratch on each call, so it is safe to call repeatedly
        // after a refresh or a language change.
        container.removeAllViews();
        boolean en = AppLang.isEn(activity);

        if (shows.isEmpty()) {
            TextView empty = new TextView(activity);
            empty.setText(en
                    ? "Syncing 24/7 live schedule from nebulafm.example..."
                    : "Sincronizando programación en vivo 24/7 desde nebulafm.example...");
            empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            empty.setTextColor(COLOR_MUTED);
            empty.setPadding(dp(4), dp(12), dp(4), dp(12));
            container.addView(empty);
            return;
        }

        // The header line appears only when the last successful response carried a non-empty
        // server_now_ct.
        if (!serverNowCt.isEmpty()) {
            TextView meta = new TextView(activity);
            meta.setText(en
                    ? "LIVE SYNC · CENTRAL TIME (" + serverNowCt + ")"
                    : "EN VIVO · HORA CENTRO (" + serverNowCt + ")");
            meta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.5f);
            meta.setTypeface(Typeface.DEFAULT_BOLD);
            meta.setTextColor(Color.parseColor("#38BDF8"));
            meta.setLetterSpacing(0.04f);
            LinearLayout.LayoutParams metaLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            metaLp.bottomMargin = dp(6);
            container.addView(meta, metaLp);
        }

        for (int i = 0; i < shows.size(); i++) {
            ScheduleShow show = shows.get(i);
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(9), dp(7), dp(9), dp(7));

            if (show.isLive) {
                row.setBackground(makeRoundedBg(COLOR_LIVE_BG, dp(10), dp(1), COLOR_LIVE_BORDER));
            } else if (show.isNext) {
                row.setBackground(makeRoundedBg(COLOR_NEXT_BG, dp(10), dp(1), COLOR_NEXT_BORDER));
            } else {
                row.setBackground(makeRoundedBg(COLOR_ROW_BG, dp(10), dp(1), COLOR_ROW_BORDER));
            }

            LinearLayout textColumn = new LinearLayout(activity);
            textColumn.setOrientation(LinearLayout.VERTICAL);

            TextView timeTag = new TextView(activity);
            // The time tag suffix follows the same live-before-next priority as the row
            // background, so a row carries at most one status.
            String tag = show.isLive ? (en ? " · ON AIR NOW" : " · EN VIVO AHORA")
                    : show.isNext ? (en ? " · UP NEXT" : " · SIGUIENTE") : "";
            timeTag.setText(show.timeRangeLabel + tag);
            timeTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.5f);
            timeTag.setTypeface(Typeface.DEFAULT_BOLD);
            timeTag.setTextColor(show.isLive ? COLOR_ROSE : COLOR_AMBER);
            timeTag.setMaxLines(1);
            timeTag.setEllipsize(TextUtils.TruncateAt.END);
            textColumn.addView(timeTag);

            TextView title = new TextView(activity);
            title.setText(localizeShowTitle(show.title, en));
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.2f);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setTextColor(COLOR_TEXT);
            title.setMaxLines(1);
            title.setEllipsize(TextUtils.TruncateAt.END);
            textColumn.addView(title);

            // The description wins over the host. In English mode, an unrecognised description
            // falls through to the translated host. If the result is empty, no third line is
            // added.
            String subline = !show.desc.isEmpty() ? localizeShowDesc(show.desc, show.host, en)
                    : localizeShowHost(show.host, en);
            if (!subline.isEmpty()) {
                TextView hostView = new TextView(activity);
                hostView.setText(subline);
                hostView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.8f);
                hostView.setTextColor(COLOR_MUTED);
                hostView.setMaxLines(1);
                hostView.setEllipsize(TextUtils.TruncateAt.END);
                textColumn.addView(hostView);
            }

            // Zero width with weight 1 lets the text column take all width left over by the badge,
            // so long titles ellipsize instead of pushing the badge off the row.
            LinearLayout.LayoutParams colLp = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            colLp.rightMargin = dp(8);
            row.addView(textColumn, colLp);

            TextView badge = new TextView(activity);
            badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8.8f);
            badge.setTypeface(Typeface.DEFAULT_BOLD);
            badge.setPadding(dp(7), dp(3), dp(7), dp(3));
            if (show.isLive) {
                badge.setText(en ? "ON AIR" : "EN VIVO");
                badge.setTextColor(COLOR_TEXT);
                badge.setBackground(makeRoundedBg(COLOR_CRIMSON, dp(99), 0, 0));
            } else if (show.isNext) {
                badge.setText(en ? "NEXT" : "PRÓXIMO");
                badge.setTextColor(COLOR_CYAN_TXT);
                badge.setBackground(makeRoundedBg(COLOR_CYAN, dp(99), 0, 0));
            } else {
                // Plain rows show the localized day label, and a blank label becomes TODAY or HOY.
                // Locale.ROOT keeps the uppercasing the same on every device locale.
                badge.setText(localizeDayLabel(show.dayLabel, en).toUpperCase(Locale.ROOT));
                badge.setTextColor(COLOR_MUTED);
                badge.setBackground(makeRoundedBg(COLOR_SLATE_BG, dp(99), 0, 0));
            }
            row.addView(badge);

            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Spacing goes under every row except the last, so no gap is left after the list.
            if (i < shows.size() - 1) rowLp.bottomMargin = dp(5);
            container.addView(row, rowLp);
        }
    }

    /**
     * In English mode, the lowercased title is tested against fixed Spanish fragments in order,
     * and the first match wins. Unmatched titles, and all titles in Spanish mode, are returned
     * unchanged.
     */
    public static String localizeShowTitle(String title, boolean en) {
        if (title == null) return "";
        if (!en) return title;
        String t = title.toLowerCase(Locale.ROOT);
        if (t.contains("madrugada de leyendas")) return "Late Night Legends Non-Stop";
        if (t.contains("despertar rockero")) return "Morning Rock Wake-Up: Spanish Rock Classics";
        if (t.contains("rock sin fronteras")) return "Rock Without Borders: Live Jukebox";
        if (t.contains("hora dorada")) return "Golden Hour: Ibero-American Rock";
        if (t.contains("nocturno alternativo")) return "Late Night Alternative & Latin Indie";
        return title;
    }

    private static String localizeShowHost(String hostLabel, boolean en) {
        if (hostLabel == null) return "";
        if (!en) return hostLabel;
        // Order matters: "cabina nocturna" is tested before "cabina en vivo", and the broad
        // "especial" goes last so it cannot shadow the more specific matches.
        String h = hostLabel.toLowerCase(Locale.ROOT);
        if (h.contains("pedidos en vivo")) return "Live Requests (@nebulafm)";
        if (h.contains("cabina nocturna")) return "Nebula FM Late Night Studio";
        if (h.contains("cabina en vivo")) return "Nebula FM AutoDJ & Live Studio";
        if (h.contains("especial")) return "Special @nebulafm";
        return hostLabel;
    }

    /**
     * Callers pass a non-empty desc. When no fragment matches in English mode, the result is the
     * translated host instead of the Spanish description, which may be an empty string.
     */
    private static String localizeShowDesc(String desc, String hostLabel, boolean en) {
        if (!en) return desc;
        String d = desc.toLowerCase(Locale.ROOT);
        if (d.contains("transmisión continua")) return "Continuous non-stop rotation of Nebula FM's top rock catalog.";
        if (d.contains("caifanes")) return "Caifanes, Soda Stereo, Enanitos Verdes, Maná & Café Tacvba.";
        if (d.contains("canciones que tú pides")) return "Songs you request on nebulafm.example air live on our stream.";
        if (d.contains("zz top")) return "ZZ Top, Santana, Guns N' Roses, Metallica, Nirvana & Foo Fighters.";
        if (d.contains("héroes del silencio")) return "Héroes del Silencio, Rata Blanca, Jaguares, La Ley, El Tri & Zoé.";
        if (d.contains("siddhartha")) return "Zoé, Siddhartha, Enjambre, Café Tacvba, Porter & Babasónicos.";
        return localizeShowHost(hostLabel, true);
    }

    private static String localizeDayLabel(String dayLabel, boolean en) {
        if (dayLabel == null || dayLabel.trim().isEmpty()) return en ? "TODAY" : "HOY";
        if (!en) return dayLabel.trim();
        String d = dayLabel.trim().toLowerCase(Locale.ROOT);
        if (d.equals("hoy")) return "TODAY";
        if (d.equals("mañana")) return "TOMORROW";
        if (d.contains("todos los días")) return "DAILY";
        return dayLabel.trim();
    }

    /**
     * Order: set the flag first so pending main-thread posts bail out, then cancel the next poll,
     * then interrupt any fetch in progress. The controller cannot be restarted afterwards.
     */
    public void destroy() {
        destroyed = true;
        mainHandler.removeCallbacks(pollRunnable);
        executor.shutdownNow();
    }

    /**
     * Converts density-independent units to whole pixels. For example, at density 2.75, dp(9) =
     * round(24.75) = 25.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    /**
     * A border is drawn only when strokePx > 0; badges pass 0 and get none. Badges also pass
     * dp(99) as the radius, far more than half their height, so their ends come out fully rounded.
     */
    private GradientDrawable makeRoundedBg(int color, int radius, int strokePx, int strokeColor) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(color);
        d.setCornerRadius(radius);
        if (strokePx > 0) d.setStroke(strokePx, strokeColor);
        return d;
    }

    /**
     * Row, border, badge and text colours, parsed once when the class loads.
     */
    private static final int COLOR_ROW_BG = Color.parseColor("#141C30");
    private static final int COLOR_ROW_BORDER = Color.parseColor("#25304D");
    private static final int COLOR_LIVE_BG = Color.parseColor("#271124");
    private static final int COLOR_LIVE_BORDER = Color.parseColor("#FF1E56");
    private static final int COLOR_NEXT_BG = Color.parseColor("#102032");
    private static final int COLOR_NEXT_BORDER = Color.parseColor("#0891B2");
    private static final int COLOR_CRIMSON = Color.parseColor("#FF1E56");
    private static final int COLOR_AMBER = Color.parseColor("#F59E0B");
    private static final int COLOR_ROSE = Color.parseColor("#FDA4AF");
    private static final int COLOR_CYAN = Color.parseColor("#0891B2");
    private static final int COLOR_CYAN_TXT = Color.parseColor("#ECFEFF");
    private static final int COLOR_SLATE_BG = Color.parseColor("#1E293B");
    private static final int COLOR_TEXT = Color.parseColor("#FFFFFF");
    private static final int COLOR_MUTED = Color.parseColor("#94A3B8");
}

/*
 * Fetches data from the station's and magazine's HTTP endpoints on a pool of four threads. It
 * turns the JSON or HTML replies into immutable value objects and hands each result back to the
 * main looper through a callback. Every async method follows the same path: it builds a URL or a
 * JSON body, calls httpGet or opens its own connection, and parses with the lenient opt accessors
 * and the parse*Flexible helpers, so missing or malformed keys become defaults. It then posts
 * either onSuccess or onError. Images are decoded with power-of-two subsampling and kept in a
 * shared LRU cache keyed by URL plus requested edge size. Static helpers resolve relative art and
 * article paths, normalize titles for fuzzy matching against the now-playing feed, and format
 * durations; shutdown stops the shared pool.
 */
package com.normelia.radio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StationApiRepository {

    /**
     * Each async method posts exactly one of these to the main looper once its worker finishes;
     * onError receives the text produced by safeErr.
     */
    public interface DataCallback<T> {
        void onSuccess(T data);

        void onError(String message);
    }

    /**
     * Receives null when the URL is blank, the status is not 2xx, decoding yields nothing or any
     * exception is thrown; it is always delivered through the main looper.
     */
    public interface ImageCallback {
        void onLoaded(@Nullable Bitmap bitmap);
    }

    /**
     * One entry of the now-playing feed, as built by parseTrackSnapshot; the three time fields are
     * in seconds and are 0 when the feed omits them or sends text that does not parse.
     */
    public static final class TrackSnapshot {
        public final int songId;
        @NonNull
        public final String artist;
        @NonNull
        public final String title;
        @NonNull
        public final String album;
        @NonNull
        public final String subcategory;
        @NonNull
        public final String albumArtUrl;
        public final double durationSec;
        public final double elapsedSec;
        public final double remainingSec;
        public final boolean live365AdBreak;
        @NonNull
        public final String assetKind;

        public TrackSnapshot(
                int songId,
                @NonNull String artist,
                @NonNull String title,
                @NonNull String album,
                @NonNull String subcategory,
                @NonNull String albumArtUrl,
                double durationSec,
                double elapsedSec,
                double remainingSec,
                boolean live365AdBreak,
                @NonNull String assetKind) {
            this.songId = songId;
            this.artist = artist;
            this.title = title;
            this.album = album;
            this.subcategory = subcategory;
            this.albumArtUrl = albumArtUrl;
            this.durationSec = durationSec;
            this.elapsedSec = elapsedSec;
            this.remainingSec = remainingSec;
            this.live365AdBreak = live365AdBreak;
            this.assetKind = assetKind;
        }
    }

    /**
     * nowPlaying is null only when the feed has no now_playing object. recentHistory keeps feed
     * order, holds at most six entries and is unmodifiable. upNextSummary is empty when no queued
     * item qualifies.
     */
    public static final class NowPlayingPayload {
        @Nullable
        public final TrackSnapshot nowPlaying;
        @NonNull
        public final List<TrackSnapshot> recentHistory;
        @NonNull
        public final String upNextSummary;
        public final int live365LagSec;
        @NonNull
        public final List<DedicationItem> recentRequests;
        public final boolean kasemMysteryActive;

        public NowPlayingPayload(
                @Nullable TrackSnapshot nowPlaying,
                @NonNull List<TrackSnapshot> recentHistory,
                @NonNull String upNextSummary,
                int live365LagSec,
                @NonNull List<DedicationItem> recentRequests,
                boolean kasemMysteryActive) {
            this.nowPlaying = nowPlaying;
            this.recentHistory = recentHistory;
            this.upNextSummary = upNextSummary;
            this.live365LagSec = live365LagSec;
            this.recentRequests = recentRequests;
            this.kasemMysteryActive = kasemMysteryActive;
        }
    }

    /**
     * One listener request from the now-playing feed's recent_requests, newest first, with its
     * queue status and dedication.
     */
    public static final class DedicationItem {
        public final int requestId;
        @NonNull
        public final String status;
        @NonNull
        public final String dedication;
        @NonNull
        public final String artist;
        @NonNull
        public final String title;
        @NonNull
        public final String requester;
        public final boolean hasVoiceIntro;
        public final boolean played;

        public DedicationItem(
                int requestId,
                @NonNull String status,
                @NonNull String dedication,
                @NonNull String artist,
                @NonNull String title,
                @NonNull String requester,
                boolean hasVoiceIntro,
                boolean played) {
            this.requestId = requestId;
            this.status = status;
            this.dedication = dedication;
            this.artist = artist;
            this.title = title;
            this.requester = requester;
            this.hasVoiceIntro = hasVoiceIntro;
            this.played = played;
        }
    }

    /**
     * Finds which server track a locally known artist and title refer to. It checks nowPlaying
     * first, then history in order, and returns the first hit. Both sides go through normalizeKey,
     * so case, accents and punctuation are ignored. Example: the title ¡Oye Cómo Va! becomes oye
     * como va, which is contained in a snapshot titled Oye como va (En vivo).
     */
    @Nullable
    public static TrackSnapshot findMatchingServerTrack(
            @Nullable NowPlayingPayload payload,
            @Nullable String artist,
            @Nullable String title) {
        if (payload == null) {
            return null;
        }
        String tNorm = normalizeKey(title);
        String aNorm = normalizeKey(artist);
        // A blank normalized title would be contained in every title and match anything, so it
        // returns null instead.
        if (tNorm.isEmpty()) {
            return null;
        }
        if (tracksMatch(payload.nowPlaying, aNorm, tNorm)) {
            return payload.nowPlaying;
        }
        for (TrackSnapshot h : payload.recentHistory) {
            if (tracksMatch(h, aNorm, tNorm)) {
                return h;
            }
        }
        return null;
    }

    /**
     * The title must agree first, by equality or by either string containing the other. Only then
     * is the artist compared the same way. The artist check is waived when either normalized
     * artist is blank, or when the requested artist contains the fixed phrase tested below; such
     * input matches on title alone.
     */
    private static boolean tracksMatch(
            @Nullable TrackSnapshot snap,
            @NonNull String aNorm,
            @NonNull String tNorm) {
        if (snap == null) {
            return false;
        }
        String st = normalizeKey(snap.title);
        String sa = normalizeKey(snap.artist);
        if (st.isEmpty()) {
            return false;
        }
        // Containment in both directions lets an extra suffix on either side still match, e.g.
        // mana and mana en vivo.
        if (!(st.equals(tNorm) || st.contains(tNorm) || tNorm.contains(st))) {
            return false;
        }
        if (aNorm.isEmpty() || sa.isEmpty() || aNorm.contains("station example")) {
            return true;
        }
        return sa.equals(aNorm) || sa.contains(aNorm) || aNorm.contains(sa);
    }

    /**
     * count is 0 when track_count is missing or not numeric, since it goes through
     * parseIntFlexible.
     */
    public static final class SubcategoryOption {
        @NonNull
        public final String name;
        public final int count;

        public SubcategoryOption(@NonNull String name, int count) {
            this.name = name;
            this.count = count;
        }
    }

    /**
     * One searchable catalog entry. It is only built for ids above zero. canRequest defaults to
     * true and availabilityLabel to a fixed Spanish text when the server omits them.
     */
    public static final class JukeboxTrack {
        public final int id;
        @NonNull
        public final String artist;
        @NonNull
        public final String title;
        @NonNull
        public final String album;
        @NonNull
        public final String year;
        public final double durationSec;
        @NonNull
        public final String albumArtUrl;
        @NonNull
        public final String subcategory;
        public final boolean canRequest;
        @NonNull
        public final String availabilityLabel;

        public JukeboxTrack(
                int id,
                @NonNull String artist,
                @NonNull String title,
                @NonNull String album,
                @NonNull String year,
                double durationSec,
                @NonNull String albumArtUrl,
                @NonNull String subcategory,
                boolean canRequest,
                @NonNull String availabilityLabel) {
            this.id = id;
            this.artist = artist;
            this.title = title;
            this.album = album;
            this.year = year;
            this.durationSec = durationSec;
            this.albumArtUrl = albumArtUrl;
            this.subcategory = subcategory;
            this.canRequest = canRequest;
            this.availabilityLabel = availabilityLabel;
        }
    }

    /**
     * Paging values come from the server when present. Otherwise both totals fall back to the size
     * of this page's track list and page falls back to the value the caller passed, unclamped.
     * totalPages is never below 1.
     */
    public static final class TracksPage {
        public final int totalCatalogSongs;
        public final int totalMatched;
        public final int page;
        public final int totalPages;
        @NonNull
        public final List<SubcategoryOption> subcategories;
        @NonNull
        public final List<JukeboxTrack> tracks;
        @NonNull
        public final List<String> accentedSuggestions;
        @NonNull
        public final List<String> matchedArtists;

        public TracksPage(
                int totalCatalogSongs,
                int totalMatched,
                int page,
                int totalPages,
                @NonNull List<SubcategoryOption> subcategories,
                @NonNull List<JukeboxTrack> tracks,
                @NonNull List<String> accentedSuggestions,
                @NonNull List<String> matchedArtists) {
            this.totalCatalogSongs = totalCatalogSongs;
            this.totalMatched = totalMatched;
            this.page = page;
            this.totalPages = totalPages;
            this.subcategories = subcategories;
            this.tracks = tracks;
            this.accentedSuggestions = accentedSuggestions;
            this.matchedArtists = matchedArtists;
        }
    }

    /**
     * Describes a reply the server actually sent. Transport and JSON failures go to onError
     * instead, so ok false here means the server answered but reported failure.
     */
    public static final class RequestResult {
        public final boolean ok;
        @NonNull
        public final String message;

        public RequestResult(boolean ok, @NonNull String message) {
            this.ok = ok;
            this.message = message;
        }
    }

    /**
     * indexInIssue is the article's position in MagazineEdition.allArticles. articleUrl and
     * heroImageUrl have already been made absolute by resolveMagazineUrl, or are empty.
     */
    public static final class MagazineArticle {
        public final int indexInIssue;
        public final int dayIndex;
        @NonNull
        public final String dayBadge;
        @NonNull
        public final String weekdayBeat;
        @NonNull
        public final String publishDate;
        @NonNull
        public final String slug;
        @NonNull
        public final String articleUrl;
        @NonNull
        public final String kicker;
        @NonNull
        public final String title;
        @NonNull
        public final String deck;
        @NonNull
        public final String author;
        @NonNull
        public final String readTime;
        @NonNull
        public final String heroImageUrl;
        public final boolean isExtraSpecial;
        public final boolean isTodayPortada;

        public MagazineArticle(
                int indexInIssue,
                int dayIndex,
                @NonNull String dayBadge,
                @NonNull String weekdayBeat,
                @NonNull String publishDate,
                @NonNull String slug,
                @NonNull String articleUrl,
                @NonNull String kicker,
                @NonNull String title,
                @NonNull String deck,
                @NonNull String author,
                @NonNull String readTime,
                @NonNull String heroImageUrl,
                boolean isExtraSpecial,
                boolean isTodayPortada) {
            this.indexInIssue = indexInIssue;
            this.dayIndex = dayIndex;
            this.dayBadge = dayBadge;
            this.weekdayBeat = weekdayBeat;
            this.publishDate = publishDate;
            this.slug = slug;
            this.articleUrl = articleUrl;
            this.kicker = kicker;
            this.title = title;
            this.deck = deck;
            this.author = author;
            this.readTime = readTime;
            this.heroImageUrl = heroImageUrl;
            this.isExtraSpecial = isExtraSpecial;
            this.isTodayPortada = isTodayPortada;
        }
    }

    /**
     * Only created for briefs with a non-blank title; the tag falls back to a fixed label.
     */
    public static final class WorldNewsBrief {
        @NonNull
        public final String tag;
        @NonNull
        public final String title;
        @NonNull
        public final String summary;

        public WorldNewsBrief(@NonNull String tag, @NonNull String title, @NonNull String summary) {
            this.tag = tag;
            this.title = title;
            this.summary = summary;
        }
    }

    /**
     * One renderable unit produced by parseArticleBlocksFromHtml. type is one of the TYPE_
     * constants, and text is plain, whitespace-collapsed and never empty.
     */
    public static final class ArticleBlock {
        public static final int TYPE_HEADING = 1;
        public static final int TYPE_PARAGRAPH = 2;
        public static final int TYPE_QUOTE = 3;
        public static final int TYPE_FACT_TITLE = 4;
        public static final int TYPE_FACT_ITEM = 5;

        public final int type;
        @NonNull
        public final String text;

        public ArticleBlock(int type, @NonNull String text) {
            this.type = type;
            this.text = text;
        }
    }

    /**
     * allArticles holds the schedule-day articles first and the extras after them, each group in
     * feed order. portada is the day matching activeDayIndex, else the first article, and is null
     * only when there are no articles. editorialNote is empty when the weekly issue failed to
     * load.
     */
    public static final class MagazineEdition {
        public final int issueNumber;
        @NonNull
        public final String weekLabel;
        @NonNull
        public final String datelineLabel;
        @NonNull
        public final String editorialNote;
        public final int activeDayIndex;
        @Nullable
        public final MagazineArticle portada;
        @NonNull
        public final List<MagazineArticle> allArticles;
        @NonNull
        public final List<WorldNewsBrief> briefs;

        public MagazineEdition(
                int issueNumber,
                @NonNull String weekLabel,
                @NonNull String datelineLabel,
                @NonNull String editorialNote,
                int activeDayIndex,
                @Nullable MagazineArticle portada,
                @NonNull List<MagazineArticle> allArticles,
                @NonNull List<WorldNewsBrief> briefs) {
            this.issueNumber = issueNumber;
            this.weekLabel = weekLabel;
            this.datelineLabel = datelineLabel;
            this.editorialNote = editorialNote;
            this.activeDayIndex = activeDayIndex;
            this.portada = portada;
            this.allArticles = allArticles;
            this.briefs = briefs;
        }
    }

    /**
     * Shared by every async method and by image decoding, so at most four of them run at once and
     * the rest wait in the queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * All callbacks are posted here, so callers can update views directly from them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The budget is measured in kilobytes rather than entries; the constructor and sizeOf must
     * agree on that unit.
     */
    private final LruCache<String, Bitmap> imageCache;

    public static final String ALBUM_ART_BASE = "https://station.example/album-art/";
    public static final String DAILY_EDITION_URL = "https://magazine.example/assets/data/daily_edition.json";
    public static final String MAGAZINE_BASE = "https://magazine.example";
    public static final String NOW_PLAYING_URL = "https://station.example/api/live/nowplaying";
    public static final String REQUEST_URL = "https://station.example/api/live/request";
    public static final String TRACKS_URL = "https://station.example/api/live/tracks";
    public static final String SYNC_TELEMETRY_URL = "https://station.example/api/live/sync-telemetry";
    private static final String USER_AGENT = "ExampleStation-Android/2.2.8";
    public static final String WEEKLY_ISSUE_URL = "https://magazine.example/assets/data/weekly_issue.json";

    public StationApiRepository() {
        // The cache gets an eighth of the heap limit, clamped between 4 MB and 20 MB. Example: a
        // 256 MB heap gives 262144 / 8 = 32768 KB, capped to 20480; a 24 MB heap gives 24576 / 8 =
        // 3072 KB, raised to 4096.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024L);
        int cacheSize = Math.min(20 * 1024, Math.max(4 * 1024, maxKb / 8));
        imageCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(@NonNull String key, @NonNull Bitmap value) {
                // Uses kilobytes to match cacheSize; integer division means a bitmap smaller than
                // 1 KB counts as 0.
                return value.getByteCount() / 1024;
            }
        };
    }

    /**
     * Fetches the now-playing feed with an 8 s timeout and builds a NowPlayingPayload. Any
     * network, HTTP or JSON failure is reported through onError.
     */
    public void fetchNowPlayingAsync(@NonNull DataCallback<NowPlayingPayload> callback) {
        executor.execute(() -> {
            try {
                String raw = httpGet(NOW_PLAYING_URL, 8000);
                JSONObject root = new JSONObject(raw);
                TrackSnapshot nowPlaying = parseTrackSnapshot(root.optJSONObject("now_playing"));
                List<TrackSnapshot> history = new ArrayList<>();
                JSONArray recent = root.optJSONArray("recent_history");
                if (recent != null) {
                    // Only the first six array positions are read. A position that is not an
                    // object is dropped but still counts toward the six.
                    for (int i = 0; i < Math.min(6, recent.length()); i += 1) {
                        TrackSnapshot track = parseTrackSnapshot(recent.optJSONObject(i));
                        if (track != null) {
                            history.add(track);
                        }
                    }
                }
                // up_next collapses to one line taken from the first titled item that is not a
                // sweeper. An item counts as a sweeper when its subcategory mentions sweeper, its
                // artist equals a fixed string ignoring case, or its title contains DJ DROP.
                // Example: a sweeper item followed by artist Maná with title Rayando el Sol gives
                // Maná — Rayando el Sol; a titled item with no artist gives the title alone.
                JSONArray upNext = root.optJSONArray("up_next");
                String upNextSummary = "";
                if (upNext != null) {
                    for (int i = 0; i < upNext.length(); i += 1) {
                        JSONObject item = upNext.optJSONObject(i);
                        if (item == null) {
                            continue;
                        }
                        String subcategory = item.optString("subcategory", "");
                        String artist = item.optString("artist", "").trim();
                        String title = item.optString("title", "").trim();
                        boolean isSweeper = subcategory.toLowerCase(Locale.ROOT).contains("sweeper")
                                || artist.equalsIgnoreCase("station.example")
                                || title.toUpperCase(Locale.ROOT).contains("DJ DROP");
                        if (!isSweeper && !title.isEmpty()) {
                            upNextSummary = artist.isEmpty() ? title : artist + " — " + title;
                            break;
                        }
                    }
                }
                // A missing lag defaults to 0.
                int lag = root.optInt("live365_lag_sec", 0);
                List<DedicationItem> requests = new ArrayList<>();
                JSONArray recentRequests = root.optJSONArray("recent_requests");
                if (recentRequests != null) {
                    for (int i = 0; i < recentRequests.length(); i += 1) {
                        JSONObject item = recentRequests.optJSONObject(i);
                        if (item == null) {
                            continue;
                        }
                        requests.add(new DedicationItem(
                                parseIntFlexible(item.opt("request_id")),
                                item.optString("status", "").trim(),
                                item.optString("dedication", "").trim(),
                                item.optString("artist", "").trim(),
                                item.optString("title", "").trim(),
                                item.optString("requester", "").trim(),
                                item.optBoolean("has_voice_intro", false),
                                item.optBoolean("played", false)));
                    }
                }
                NowPlayingPayload payload = new NowPlayingPayload(nowPlaying, Collections.unmodifiableList(history), upNextSummary, lag,
                        Collections.unmodifiableList(requests), root.optBoolean("kasem_mystery_active", false));
                mainHandler.post(() -> callback.onSuccess(payload));
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(safeErr(e)));
            }
        });
    }

    /**
     * Queries the catalog and parses two things from one response: the subcategory facets and the
     * current page of tracks.
     */
    public void searchTracksAsync(
            @Nullable String query,
            @Nullable String subcategory,
            int page,
            int perPage,
            @NonNull DataCallback<TracksPage> callback) {
        executor.execute(() -> {
            try {
                StringBuilder url = new StringBuilder(TRACKS_URL);
                // page is raised to at least 1, and perPage is clamped to 10 to 50; e.g. 5 becomes
                // 10 and 200 becomes 50. Query and subcategory are trimmed, URL-encoded as UTF-8
                // and left out when blank.
                url.append("?page=").append(Math.max(1, page));
                url.append("&per_page=").append(Math.max(10, Math.min(50, perPage)));
                if (query != null && !query.trim().isEmpty()) {
                    url.append("&q=").append(URLEncoder.encode(query.trim(), "UTF-8"));
                }
                if (subcategory != null && !subcategory.trim().isEmpty()) {
                    url.append("&subcat=").append(URLEncoder.encode(subcategory.trim(), "UTF-8"));
                }

                String raw = httpGet(url.toString(), 9000);
                JSONObject root = new JSONObject(raw);

                List<SubcategoryOption> subcategories = new ArrayList<>();
                JSONArray subs = root.optJSONArray("subcategories");
                if (subs != null) {
                    for (int i = 0; i < subs.length(); i += 1) {
                        JSONObject item = subs.optJSONObject(i);
                        if (item == null) {
                            continue;
                        }
                        // Subcategories whose name is blank are dropped.
                        String name = item.optString("name", "").trim();
                        if (!name.isEmpty()) {
                            subcategories.add(new SubcategoryOption(name, parseIntFlexible(item.opt("track_count"))));
                        }
                    }
                }

                List<JukeboxTrack> tracks = new ArrayList<>();
                JSONArray songs = root.optJSONArray("tracks");
                if (songs != null) {
                    for (int i = 0; i < songs.length(); i += 1) {
                        JSONObject item = songs.optJSONObject(i);
                        if (item == null) {
                            continue;
                        }
                        // parseIntFlexible maps a missing or unparseable id to 0, so this drops
                        // tracks with no usable id, as well as zero or negative ids.
                        int id = parseIntFlexible(item.opt("id"));
                        if (id <= 0) {
                            continue;
                        }
                        tracks.add(new JukeboxTrack(
                                id,
                                item.optString("artist", "Example Station").trim(),
                                item.optString("title", "").trim(),
                                item.optString("album", "").trim(),
                                item.optString("year", "").trim(),
                                parseDoubleFlexible(item.opt("duration")),
                                resolveAlbumArtUrl(item.optString("album_art", "")),
                                item.optString("subcategory", "").trim(),
                                item.optBoolean("can_request", true),
                                item.optString("availability_label", "Disponible")));
                    }
                }

                TracksPage pagePayload = new TracksPage(
                        root.optInt("total_catalog_songs", tracks.size()),
                        root.optInt("total_matched", tracks.size()),
                        root.optInt("page", page),
                        Math.max(1, root.optInt("total_pages", 1)),
                        Collections.unmodifiableList(subcategories),
                        Collections.unmodifiableList(tracks),
                        optStringList(root.optJSONArray("accented_suggestions")),
                        optStringList(root.optJSONArray("matched_artists")));
                mainHandler.post(() -> callback.onSuccess(pagePayload));
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(safeErr(e)));
            }
        });
    }

    /**
     * Text-only request; it delegates to the full overload with no voice note.
     */
    public void submitSongRequestAsync(
            int songId,
            @Nullable String requester,
            @Nullable String dedication,
            @NonNull DataCallback<RequestResult> callback) {
        submitSongRequestAsync(songId, requester, dedication, null, null, callback);
    }

    /**
     * Posts a song request as a JSON body. hasVoice decides both the longer read timeout and
     * whether the voice fields are sent at all. The voice MIME type defaults to audio/mp4 when
     * blank.
     */
    public void submitSongRequestAsync(
            int songId,
            @Nullable String requester,
            @Nullable String dedication,
            @Nullable String voiceAudioB64,
            @Nullable String voiceMime,
            @NonNull DataCallback<RequestResult> callback) {
        executor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                boolean hasVoice = voiceAudioB64 != null && !voiceAudioB64.trim().isEmpty();
                conn = (HttpURLConnection) new URL(REQUEST_URL).openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(10000);
                // Con nota de voz adjunta se espera más tiempo la respuesta.
                conn.setReadTimeout(hasVoice ? 25000 : 10000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", USER_AGENT);

                JSONObject body = new JSONObject();
                body.put("song_id", songId);
                // A blank requester becomes a fixed default name, and the same value is sent under
                // both the requester and username keys.
                String who = requester == null || requester.trim().isEmpty()
                        ? "Oyente App"
                        : requester.trim();
                body.put("requester", who);
                body.put("username", who);
                body.put("dedication", dedication == null ? "" : dedication.trim());
                if (hasVoice) {
                    body.put("voice_audio_b64", voiceAudioB64.trim());
                    String mime = voiceMime == null || voiceMime.trim().isEmpty()
                            ? "audio/mp4"
                            : voiceMime.trim();
                    body.put("voice_mime", mime);
                }

                // The body is encoded as UTF-8 to match the charset declared in Content-Type. The
                // output stream is closed before getResponseCode is read.
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(bytes);
                }

                int code = conn.getResponseCode();
                // Non-2xx replies are read from the error stream, so the server's JSON message
                // still reaches the caller. If that body is empty or not JSON, the JSONObject
                // constructor throws and onError is used instead.
                String raw = readAll(code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream());
                JSONObject root = new JSONObject(raw);
                // ok prefers the server's own flag and falls back to a 2xx status. The message
                // prefers message, then error, then a fixed Spanish text chosen by ok.
                boolean ok = root.optBoolean("ok", code >= 200 && code < 300);
                String message = root.optString(
                        "message",
                        root.optString("error", ok ? "¡Canción agregada al Jukebox!" : "No se pudo registrar la petición."));
                RequestResult result = new RequestResult(ok, message);
                mainHandler.post(() -> callback.onSuccess(result));
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(safeErr(e)));
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    /**
     * Reports how long a playback start took to the station's telemetry endpoint. The reply is
     * not read, and failures are dropped: telemetry never reaches the UI.
     */
    public void postSyncTelemetryAsync(
            @NonNull String platform,
            @NonNull String assetKind,
            @NonNull String rawTitle,
            double initialBufferSec,
            double driftSec,
            long startupMs) {
        executor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                JSONObject body = new JSONObject();
                body.put("platform", platform);
                body.put("asset_kind", assetKind);
                body.put("raw_title", rawTitle);
                body.put("initial_buffer_sec", initialBufferSec);
                body.put("drift_sec", driftSec);
                body.put("startup_ms", startupMs);
                conn = (HttpURLConnection) new URL(SYNC_TELEMETRY_URL).openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("User-Agent", USER_AGENT);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                conn.getResponseCode();
            } catch (Exception ignored) {
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    /**
     * Loads the daily edition, which is required, and then the weekly issue, which is only used
     * for its editorial note. Both fetches run one after the other on the same worker.
     */
    public void fetchMagazineEditionAsync(@NonNull DataCallback<MagazineEdition> callback) {
        executor.execute(() -> {
            try {
                String rawEdition = httpGet(DAILY_EDITION_URL, 9000);
                JSONObject edition = new JSONObject(rawEdition);

                String editorialNote = "";
                // A failure of the weekly fetch is swallowed, so the edition still loads with an
                // empty note. A failure of the daily fetch above aborts the whole call.
                try {
                    String rawIssue = httpGet(WEEKLY_ISSUE_URL, 6000);
                    JSONObject weekly = new JSONObject(rawIssue);
                    editorialNote = weekly.optString("editorial_note", "").trim();
                } catch (Exception ignored) {
                    // nota editorial opcional
                }

                int activeDayIndex = edition.optInt("active_day_index", 0);
                int issueNumber = edition.optInt("issue_number", 1);
                String weekLabel = edition.optString("week_label", "Edición Semanal #" + issueNumber);
                String datelineLabel = edition.optString("dateline_label", "");

                MagazineArticle portada = null;
                List<MagazineArticle> allArticles = new ArrayList<>();
                JSONArray days = edition.optJSONArray("schedule_days");
                if (days != null) {
                    for (int i = 0; i < days.length(); i += 1) {
                        JSONObject day = days.optJSONObject(i);
                        if (day == null) {
                            continue;
                        }
                        // day_index defaults to the array position. If several days match
                        // activeDayIndex, every match is flagged as today's, and the last one
                        // becomes portada.
                        boolean isToday = day.optInt("day_index", i) == activeDayIndex;
                        // allArticles.size() is taken before the add, so each article's index
                        // equals its final position in the list.
                        MagazineArticle article = parseMagazineArticle(day, allArticles.size(), false, isToday);
                        allArticles.add(article);
                        if (isToday) {
                            portada = article;
                        }
                    }
                }

                JSONArray extras = edition.optJSONArray("extra_articles");
                if (extras != null) {
                    for (int i = 0; i < extras.length(); i += 1) {
                        JSONObject extra = extras.optJSONObject(i);
                        if (extra == null) {
                            continue;
                        }
                        // Extras follow the days, are marked special and are never today's
                        // portada.
                        allArticles.add(parseMagazineArticle(extra, allArticles.size(), true, false));
                    }
                }

                // With no matching day, the first article stands in as portada, and that article
                // keeps isTodayPortada false.
                if (portada == null && !allArticles.isEmpty()) {
                    portada = allArticles.get(0);
                }

                List<WorldNewsBrief> briefs = new ArrayList<>();
                JSONArray newsBriefs = edition.optJSONArray("world_news_briefs");
                if (newsBriefs != null) {
                    for (int i = 0; i < newsBriefs.length(); i += 1) {
                        JSONObject brief = newsBriefs.optJSONObject(i);
                        if (brief == null) {
                            continue;
                        }
                        // Briefs without a title are skipped.
                        String title = brief.optString("title", "").trim();
                        if (title.isEmpty()) {
                            continue;
                        }
                        briefs.add(new WorldNewsBrief(
                                brief.optString("tag", "ACTUALIDAD").trim(),
                                title,
                                brief.optString("summary", "").trim()));
                    }
                }

                MagazineEdition payload = new MagazineEdition(
                        issueNumber,
                        weekLabel,
                        datelineLabel,
                        editorialNote,
                        activeDayIndex,
                        portada,
                        Collections.unmodifiableList(allArticles),
                        Collections.unmodifiableList(briefs));
                mainHandler.post(() -> callback.onSuccess(payload));
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(safeErr(e)));
            }
        });
    }

    /**
     * Downloads the article page as text with a 10 s timeout and parses it on the worker thread,
     * so the regex work stays off the main looper.
     */
    public void fetchArticleBlocksAsync(
            @NonNull String articleUrl,
            @NonNull DataCallback<List<ArticleBlock>> callback) {
        executor.execute(() -> {
            try {
                String html = httpGet(articleUrl, 10000);
                List<ArticleBlock> blocks = parseArticleBlocksFromHtml(html);
                mainHandler.post(() -> callback.onSuccess(blocks));
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(safeErr(e)));
            }
        });
    }

    /**
     * Extracts readable blocks from an article page using regexes, not a DOM. It narrows the HTML
     * to the article body and removes scripts, styles, ad and call-to-action fragments. It then
     * walks the matching elements in document order. Null or empty input gives an empty list, as
     * does a page with no matching elements.
     */
    public static List<ArticleBlock> parseArticleBlocksFromHtml(@Nullable String html) {
        List<ArticleBlock> blocks = new ArrayList<>();
        if (html == null || html.isEmpty()) {
            return blocks;
        }

        String body = html;
        Matcher articleStart = Pattern
                .compile("<div[^>]*class=\"[^\"]*article-body[^\"]*\"[^>]*>", Pattern.CASE_INSENSITIVE)
                .matcher(body);
        // When no article-body div is found, the whole page is scanned.
        if (articleStart.find()) {
            body = body.substring(articleStart.end());
        }

        // Cut-offs apply only when the marker is found past index 0. The walkthrough section is
        // cut first, and then anything from </article> onward.
        int walkthroughIdx = indexOfPattern(body, "<section[^>]*class=\"[^\"]*issue-walkthrough[^\"]*\"");
        if (walkthroughIdx > 0) {
            body = body.substring(0, walkthroughIdx);
        }

        int articleEnd = indexOfPattern(body, "</article>");
        if (articleEnd > 0) {
            body = body.substring(0, articleEnd);
        }

        // (?is) makes the matches case-insensitive and lets . cross newlines. Each removed element
        // is replaced by a space, so the words on either side do not run together.
        body = body
                .replaceAll("(?is)<script[^>]*>.*?</script>", " ")
                .replaceAll("(?is)<style[^>]*>.*?</style>", " ")
                .replaceAll("(?is)<aside[^>]*class=\"[^\"]*ad-break[^\"]*\"[^>]*>.*?</aside>", " ")
                .replaceAll("(?is)<ins[^>]*>.*?</ins>", " ")
                .replaceAll("(?is)<div[^>]*class=\"[^\"]*cta-row[^\"]*\"[^>]*>.*?</div>", " ");

        // The first alternative captures h2, h3, p, blockquote or li in group 1 and its inner HTML
        // in group 2, with \1 requiring the matching closing tag. The second matches a facts-title
        // div, puts its text in group 3 and leaves group 1 null.
        Matcher m = Pattern
                .compile("(?is)<(h2|h3|p|blockquote|li)[^>]*>(.*?)</\\1>|<div[^>]*class=\"[^\"]*facts-title[^\"]*\"[^>]*>(.*?)</div>")
                .matcher(body);
        while (m.find()) {
            String tag = m.group(1);
            String inner = tag != null ? m.group(2) : m.group(3);
            String text = stripHtmlToPlainText(inner);
            if (text.isEmpty()) {
                continue;
            }
            // A null group 1 is how the facts-title alternative is recognised.
            if (tag == null) {
                blocks.add(new ArticleBlock(ArticleBlock.TYPE_FACT_TITLE, text));
                continue;
            }
            // Example: <h3>Discos</h3> becomes a heading, <li>Año: 1991</li> a fact item, a
            // blockquote a quote, and p a paragraph.
            String lower = tag.toLowerCase(Locale.ROOT);
            if ("h2".equals(lower) || "h3".equals(lower)) {
                blocks.add(new ArticleBlock(ArticleBlock.TYPE_HEADING, text));
            } else if ("blockquote".equals(lower)) {
                blocks.add(new ArticleBlock(ArticleBlock.TYPE_QUOTE, text));
            } else if ("li".equals(lower)) {
                blocks.add(new ArticleBlock(ArticleBlock.TYPE_FACT_ITEM, text));
            } else {
                blocks.add(new ArticleBlock(ArticleBlock.TYPE_PARAGRAPH, text));
            }
        }
        return blocks;
    }

    /**
     * Delivers a bitmap downscaled toward maxEdgePx, using the cache when it can. The key includes
     * maxEdgePx, so the same URL requested at two sizes is downloaded and cached twice.
     */
    public void loadImageAsync(@Nullable String url, int maxEdgePx, @NonNull ImageCallback callback) {
        // Even the immediate outcomes are posted rather than called directly, so the callback
        // always runs later on the main looper.
        if (url == null || url.trim().isEmpty()) {
            mainHandler.post(() -> callback.onLoaded(null));
            return;
        }
        String u = url.trim();
        String key = u + "@" + maxEdgePx;
        Bitmap cached = imageCache.get(key);
        // A recycled bitmap found in the cache is ignored, and a fresh download replaces it.
        if (cached != null && !cached.isRecycled()) {
            mainHandler.post(() -> callback.onLoaded(cached));
            return;
        }
        executor.execute(() -> {
            HttpURLConnection conn = null;
            Bitmap bitmap = null;
            try {
                conn = (HttpURLConnection) new URL(u).openConnection();
                conn.setConnectTimeout(7000);
                conn.setReadTimeout(8000);
                conn.setRequestProperty("User-Agent", USER_AGENT);
                int code = conn.getResponseCode();
                if (code >= 200 && code < 300) {
                    byte[] data = readBytes(conn.getInputStream());
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // The first pass decodes only the bounds and allocates no pixels; it is used
                    // to pick the sample size.
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                    int w = opts.outWidth;
                    int h = opts.outHeight;
                    // Example: a 2000x1500 image with maxEdgePx 300 doubles the sample to 2 and
                    // then 4, and stops because 2000 / 8 = 250 is below 300, giving about 500x375.
                    // A maxEdgePx below 120 is treated as 120. If the bounds cannot be read, the
                    // width is negative and the sample stays 1.
                    int sample = 1;
                    int maxEdge = Math.max(w, h);
                    // Se duplica el muestreo mientras el lado mayor siga por encima del mínimo.
                    while (maxEdge / (sample * 2) >= Math.max(120, maxEdgePx)) {
                        sample *= 2;
                    }
                    // The second pass uses fresh Options, so inJustDecodeBounds is off and only
                    // inSampleSize applies.
                    opts = new BitmapFactory.Options();
                    opts.inSampleSize = sample;
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                    if (bitmap != null) {
                        imageCache.put(key, bitmap);
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // Any failure leaves bitmap null, and the callback then receives null; a non-2xx
            // response is never read.
            Bitmap out = bitmap;
            mainHandler.post(() -> callback.onLoaded(out));
        });
    }

    /**
     * shutdownNow drops queued tasks, whose callbacks then never fire, and interrupts running
     * ones. Later calls that reach the executor are rejected with an exception, although a cache
     * hit or a blank URL in loadImageAsync still posts its result.
     */
    public void shutdown() {
        executor.shutdownNow();
    }

    /**
     * Turns the feed's album_art value into an absolute URL or an empty string. Absolute http or
     * https values pass through unchanged. Root-relative paths get the station host prefixed, and
     * bare names go under ALBUM_ART_BASE. Blank input, or no_image.jpg in any case, gives empty,
     * so loadImageAsync returns null without downloading.
     */
    @NonNull
    public static String resolveAlbumArtUrl(@Nullable String raw) {
        if (raw == null) {
            return "";
        }
        String art = raw.trim();
        if (art.isEmpty() || "no_image.jpg".equalsIgnoreCase(art)) {
            return "";
        }
        if (art.startsWith("https://") || art.startsWith("http://")) {
            return art;
        }
        if (art.startsWith("/")) {
            return "https://station.example" + art;
        }
        return ALBUM_ART_BASE + art;
    }

    /**
     * Follows the same pattern against MAGAZINE_BASE and adds the slash for relative paths; e.g.
     * articles/x.html and /articles/x.html both become MAGAZINE_BASE + /articles/x.html.
     */
    @NonNull
    public static String resolveMagazineUrl(@Nullable String raw) {
        if (raw == null) {
            return "";
        }
        String path = raw.trim();
        if (path.isEmpty()) {
            return "";
        }
        if (path.startsWith("https://") || path.startsWith("http://")) {
            return path;
        }
        if (path.startsWith("/")) {
            return MAGAZINE_BASE + path;
        }
        return MAGAZINE_BASE + "/" + path;
    }

    /**
     * Rounds to whole seconds, clamps negatives to 0 and prints minutes with no hour rollover;
     * e.g. 185.6 rounds to 186 and prints 3:06, and 3725 prints 62:05. Locale.US keeps ASCII
     * digits.
     */
    @NonNull
    public static String formatDuration(double seconds) {
        int total = Math.max(0, (int) Math.round(seconds));
        int minutes = total / 60;
        int secs = total % 60;
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * day_index defaults to indexInIssue. Text fields are trimmed and fall back to fixed Spanish
     * labels, with the day badge depending on isExtraSpecial.
     */
    @NonNull
    private static MagazineArticle parseMagazineArticle(
            @NonNull JSONObject obj,
            int indexInIssue,
            boolean isExtraSpecial,
            boolean isTodayPortada) {
        return new MagazineArticle(
                indexInIssue,
                obj.optInt("day_index", indexInIssue),
                obj.optString("day_badge", isExtraSpecial ? "ESPECIAL" : "EDICIÓN").trim(),
                obj.optString("weekday_beat", "").trim(),
                obj.optString("publish_date", "").trim(),
                obj.optString("slug", "").trim(),
                resolveMagazineUrl(obj.optString("url", "")),
                obj.optString("kicker", "ROCK EN ESPAÑOL").trim(),
                obj.optString("title", "").trim(),
                obj.optString("deck", "").trim(),
                obj.optString("author", "Redacción magazine.example").trim(),
                obj.optString("read_time", "5 min lectura").trim(),
                resolveMagazineUrl(obj.optString("hero_image", "")),
                isExtraSpecial,
                isTodayPortada);
    }

    /**
     * Returns null only for a missing object. Every field has a default, so even an empty object
     * yields a track with the fixed fallback artist and title and zero times.
     */
    @Nullable
    private static TrackSnapshot parseTrackSnapshot(@Nullable JSONObject track) {
        if (track == null) {
            return null;
        }
        return new TrackSnapshot(
                parseIntFlexible(track.opt("song_id")),
                track.optString("artist", "Example Station").trim(),
                track.optString("title", "En Vivo 24/7").trim(),
                track.optString("album", "").trim(),
                track.optString("subcategory", "").trim(),
                resolveAlbumArtUrl(track.optString("album_art", "")),
                parseDoubleFlexible(track.opt("duration")),
                parseDoubleFlexible(track.opt("elapsed_sec")),
                parseDoubleFlexible(track.opt("remaining_sec")),
                track.optBoolean("live365_ad_break", false),
                track.optString("asset_kind", "song").trim());
    }

    /**
     * Html.fromHtml decodes entities and drops tags. Non-breaking spaces then become plain spaces,
     * and every whitespace run, including newlines added for block tags, collapses to one space.
     */
    @NonNull
    private static String stripHtmlToPlainText(@Nullable String html) {
        if (html == null) {
            return "";
        }
        CharSequence spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        String out = spanned.toString();
        out = out.replace('\u00a0', ' ');
        return out.replaceAll("\\s+", " ").trim();
    }

    /**
     * Gives the start offset of the first case-insensitive match, or -1 when there is none; the
     * regex is compiled anew on every call.
     */
    private static int indexOfPattern(@NonNull String input, @NonNull String regex) {
        Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(input);
        return m.find() ? m.start() : -1;
    }

    /**
     * NFD splits accented letters into a base letter plus a combining mark, and the marks are then
     * removed. Every run of characters outside a-z0-9 becomes one space. Example: Maná - Oye Cómo
     * Va! becomes mana oye como va, while text with no Latin letters or digits becomes empty.
     */
    @NonNull
    private static String normalizeKey(@Nullable String raw) {
        if (raw == null) {
            return "";
        }
        String normalized = Normalizer.normalize(raw, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        return normalized.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
    }

    /** The non-blank strings of a JSON array, trimmed; empty when the array is missing. */
    @NonNull
    private static List<String> optStringList(@Nullable JSONArray array) {
        List<String> out = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i += 1) {
                String value = array.optString(i, "").trim();
                if (!value.isEmpty()) {
                    out.add(value);
                }
            }
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Accepts JSON numbers or numeric strings. Null, JSON null and unparseable text give 0.
     * Numbers are truncated by intValue, so 12.9 becomes 12, while the string 12.9 fails parseInt
     * and gives 0.
     */
    private static int parseIntFlexible(@Nullable Object value) {
        if (value == null || value == JSONObject.NULL) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Same rules as parseIntFlexible, but a string such as 215.5 parses to 215.5; failures give 0.
     */
    private static double parseDoubleFlexible(@Nullable Object value) {
        if (value == null || value == JSONObject.NULL) {
            return 0d;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(value).trim());
        } catch (Exception ignored) {
            return 0d;
        }
    }

    /**
     * Returns the body of a 2xx response. Otherwise it still reads and closes the error body, then
     * throws with the status as the message, e.g. HTTP 503, which safeErr passes on to callers.
     * timeoutMs is used for both the connect and the read timeout.
     */
    @NonNull
    private static String httpGet(@NonNull String url, int timeoutMs) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setRequestProperty("Accept", "application/json, text/html;q=0.9, */*;q=0.8");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("User-Agent", USER_AGENT);
            int code = conn.getResponseCode();
            InputStream stream = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
            String body = readAll(stream);
            if (code < 200 || code >= 300) {
                throw new Exception("HTTP " + code);
            }
            return body;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Decodes as UTF-8 line by line and appends a newline after each line, so CRLF becomes LF and
     * non-empty input always ends with a newline. A null stream, which getErrorStream can return,
     * gives an empty string.
     */
    @NonNull
    private static String readAll(@Nullable InputStream input) throws Exception {
        if (input == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                out.append(line).append('\n');
            }
        }
        return out.toString();
    }

    /**
     * Reads the whole stream into memory in 8 KB chunks; it does not close the stream.
     */
    private static byte[] readBytes(@NonNull InputStream input) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] tmp = new byte[8192];
        int n;
        while ((n = input.read(tmp)) != -1) {
            buffer.write(tmp, 0, n);
        }
        return buffer.toByteArray();
    }

    /**
     * Returns the trimmed exception message, or a fixed Spanish connection-error text when the
     * message is null or blank.
     */
    @NonNull
    private static String safeErr(@NonNull Exception e) {
        return e.getMessage() != null && !e.getMessage().trim().isEmpty()
                ? e.getMessage().trim()
                : "Error de conexión";
    }
}

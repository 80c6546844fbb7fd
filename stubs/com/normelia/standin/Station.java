/*
 * Stands in for station.example: GET /api/live/nowplaying, GET /api/live/tracks,
 * POST /api/live/request, POST /api/live/sync-telemetry (GET reads the reports back) and
 * GET /album-art/<name>. The playout follows the clock: a fixed rotation (catalogue.tsv in a
 * seeded shuffle, with a break from station.json after every few songs) is laid on the time line
 * as if it had run since the epoch, so what is on air comes from the current time and the item
 * lengths. Accepted requests jump the rotation and play next, in order, each after a spoken
 * intro when it carries a voice note.
 */
package com.normelia.standin;

import com.normelia.standin.StandInServer.Reply;
import com.normelia.standin.StandInServer.Request;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

final class Station {
    record Track(int id, String artist, String title, String album, String year, int duration, String sub, boolean requestable, String art) {
    }

    /** One playout item: a song (track set) or a break; req is the request it plays for. */
    record Item(String kind, Track track, String streamTitle, String title, int duration, Req req, long start) {
        long end() {
            return start + duration * 1000L;
        }
    }

    static final class Req {
        final int id;
        final Track track;
        final String requester;
        final String dedication;
        final boolean voice;
        final long at;
        boolean introDone;
        Item songItem;

        Req(int id, Track track, String requester, String dedication, boolean voice, long at) {
            this.id = id;
            this.track = track;
            this.requester = requester;
            this.dedication = dedication;
            this.voice = voice;
            this.at = at;
        }
    }

    private final Site site;
    private final String stationName;
    private final int lagSec;
    private final Map<String, Object> introCfg;
    private final List<Track> catalogue = new ArrayList<>();
    private final List<Object> cycle = new ArrayList<>(); // a Track, or the Map of a break
    private final List<Item> log = new ArrayList<>();     // items that have started, oldest first
    private final Deque<Req> queue = new ArrayDeque<>();
    private final List<Req> requests = new ArrayList<>();
    private final List<Map<String, Object>> telemetry = new ArrayList<>();
    private final long firstStart;
    private int cursor;
    private int sponsorTurn;

    @SuppressWarnings("unchecked")
    Station(Path data, Site site) throws IOException {
        this.site = site;
        for (String line : Files.readAllLines(data.resolve("catalogue.tsv"))) {
            String[] f = line.split("\t");
            if (line.startsWith("#") || f.length < 9) continue;
            catalogue.add(new Track(Integer.parseInt(f[0]), f[1], f[2], f[3], f[4], Integer.parseInt(f[5]), f[6], f[7].equals("1"), f[8]));
        }
        Map<String, Object> cfg = Json.parseObject(Files.readString(data.resolve("station.json")));
        stationName = Json.str(cfg, "station_name", "Radio");
        lagSec = (int) Json.num(cfg, "lag_sec", 0);
        introCfg = (Map<String, Object>) cfg.get("request_intro");
        List<Object> breaks = (List<Object>) cfg.get("breaks");
        List<Track> order = new ArrayList<>(catalogue);
        Collections.shuffle(order, new Random(7));
        int every = (int) Json.num(cfg, "songs_between_breaks", 3);
        long cycleSec = 0;
        for (int i = 0; i < order.size(); i++) {
            cycle.add(order.get(i));
            cycleSec += cap(order.get(i).duration());
            if ((i + 1) % every == 0) {
                Map<String, Object> b = (Map<String, Object>) breaks.get(((i + 1) / every - 1) % breaks.size());
                cycle.add(b);
                cycleSec += cap((int) Json.num(b, "duration", 20));
            }
        }
        // The log starts one cycle before the current one, so there is history from the start.
        long now = System.currentTimeMillis();
        firstStart = now - (now / 1000 % cycleSec) * 1000 - cycleSec * 1000;
        current(now);
    }

    private static int cap(int sec) {
        int max = Integer.getInteger("normelia.standin.maxTrackSec", 0);
        return max > 0 ? Math.min(sec, max) : sec;
    }

    Reply handle(Request r) {
        if (r.is("GET", "/api/live/nowplaying")) return Reply.json(200, nowPlaying());
        if (r.is("GET", "/api/live/tracks")) return tracks(r.query());
        if (r.is("POST", "/api/live/request")) return request(r.body());
        if (r.is("POST", "/api/live/sync-telemetry")) return syncTelemetry(r.body());
        if (r.is("GET", "/api/live/sync-telemetry")) return Reply.json(200, telemetryReports());
        if (r.path().matches("/album-art/.+") && !r.path().toLowerCase(Locale.ROOT).contains("no_image")) {
            return new Reply(200, "image/png", StandInServer.png(r.path().substring(11), 300));
        }
        return null;
    }

    // ---- playout ----

    /** Moves the log up to now and returns the item on air. */
    private synchronized Item current(long now) {
        while (log.isEmpty() || log.get(log.size() - 1).end() <= now) {
            log.add(next(log.isEmpty() ? firstStart : log.get(log.size() - 1).end()));
            if (log.size() > 80) log.remove(0);
        }
        return log.get(log.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private Item next(long start) {
        Req r = queue.peek();
        if (r != null && r.voice && !r.introDone) {
            r.introDone = true;
            return fromBreak(introCfg, start, r);
        }
        if (r != null) {
            queue.poll();
            return r.songItem = songItem(r.track, r, start);
        }
        Object o = cycle.get(cursor);
        cursor = (cursor + 1) % cycle.size();
        return o instanceof Track t ? songItem(t, null, start) : fromBreak((Map<String, Object>) o, start, null);
    }

    private static Item songItem(Track t, Req r, long start) {
        return new Item("song", t, t.artist() + " - " + t.title(), t.title(), cap(t.duration()), r, start);
    }

    private Item fromBreak(Map<String, Object> b, long start, Req r) {
        String[] texts = {Json.str(b, "stream_title", ""), Json.str(b, "title", "")};
        if (String.join("", texts).contains("{sponsor}")) sponsorTurn++;
        for (int i = 0; i < 2; i++) {
            texts[i] = texts[i].replace("{sponsor}", site.sponsorName(sponsorTurn - 1))
                    .replace("{next_show}", site.nextShowTitle(start)).replace("{requester}", r == null ? "" : r.requester);
        }
        return new Item(Json.str(b, "kind", "sweeper"), null, texts[0], texts[1], cap((int) Json.num(b, "duration", 20)), r, start);
    }

    /** The songs that will play next: queued requests first, then the rotation. */
    private List<Item> upcomingSongs(int n) {
        List<Item> out = new ArrayList<>();
        for (Req r : queue) {
            if (out.size() < n) out.add(songItem(r.track, r, 0));
        }
        for (int c = cursor, k = 0; out.size() < n && k < cycle.size(); c = (c + 1) % cycle.size(), k++) {
            if (cycle.get(c) instanceof Track t) out.add(songItem(t, null, 0));
        }
        return out;
    }

    /** StreamTitle and StreamUrl of what is on air, for the ICY stream. */
    String[] streamMeta() {
        Item it = current(System.currentTimeMillis());
        boolean art = it.track() != null && !it.track().art().equalsIgnoreCase("no_image.jpg");
        return new String[]{it.streamTitle(), art ? "https://station.example/album-art/" + it.track().art() : ""};
    }

    private Map<String, Object> itemJson(Item it) {
        Track t = it.track();
        String sub = switch (it.kind()) {
            case "song" -> t.sub();
            case "commercial", "sponsor" -> "commercial";
            case "sweeper", "teaser" -> "sweeper";
            case "kasem_story" -> "historias del rock";
            default -> "pedido en vivo";
        };
        Map<String, Object> m = Json.obj("song_id", t == null ? 0 : t.id(), "artist", t == null ? stationName : t.artist(),
                "title", it.title(), "album", t == null ? "" : t.album(), "subcategory", sub, "album_art", t == null ? "" : t.art(),
                "duration", it.duration(), "asset_kind", it.kind(),
                "live365_ad_break", it.kind().equals("commercial") || it.kind().equals("sponsor"),
                "stream_title", it.streamTitle(), "started_at", iso(it.start()));
        if (it.req() != null) {
            m.put("request_id", it.req().id);
            m.put("requester", it.req().requester);
            m.put("dedication", it.req().dedication);
        }
        return m;
    }

    synchronized Map<String, Object> nowPlaying() {
        long now = System.currentTimeMillis();
        Item cur = current(now);
        Map<String, Object> np = itemJson(cur);
        double elapsed = Math.round((now - cur.start()) / 100.0) / 10.0;
        np.put("elapsed_sec", elapsed);
        np.put("remaining_sec", Math.round((cur.duration() - elapsed) * 10) / 10.0);
        List<Object> history = new ArrayList<>();
        for (int i = log.size() - 2; i >= 0 && history.size() < 6; i--) {
            if (log.get(i).track() == null) continue;
            Map<String, Object> h = itemJson(log.get(i));
            h.put("elapsed_sec", log.get(i).duration());
            h.put("remaining_sec", 0);
            history.add(h);
        }
        List<Object> upNext = new ArrayList<>();
        for (Item it : upcomingSongs(5)) {
            Track t = it.track();
            upNext.add(Json.obj("song_id", t.id(), "artist", t.artist(), "title", t.title(), "subcategory", t.sub(),
                    "album_art", t.art(), "duration", it.duration(), "requested", it.req() != null));
        }
        List<Object> recent = new ArrayList<>();
        for (int i = requests.size() - 1; i >= 0 && recent.size() < 10; i--) {
            Req q = requests.get(i);
            String status = cur.req() == q ? "on_air" : q.songItem == null ? "queued" : "played";
            recent.add(Json.obj("request_id", q.id, "status", status, "dedication", q.dedication, "artist", q.track.artist(),
                    "title", q.track.title(), "requester", q.requester, "has_voice_intro", q.voice,
                    "played", !status.equals("queued"), "song_id", q.track.id(), "requested_at", iso(q.at)));
        }
        return Json.obj("ok", true, "station", stationName, "server_time", iso(now), "now_playing", np,
                "recent_history", history, "up_next", upNext, "live365_lag_sec", lagSec, "recent_requests", recent,
                "queue_length", queue.size(), "kasem_mystery_active", cur.kind().equals("kasem_story") || cur.kind().equals("request_intro"));
    }

    private static String iso(long ms) {
        return Instant.ofEpochMilli(ms).toString();
    }

    // ---- catalogue ----

    private String availability(Track t, Item cur) {
        if (!t.requestable()) return "No disponible para pedidos";
        if (queue.stream().anyMatch(q -> q.track == t)) return "Ya está en la cola";
        return cur.track() == t ? "Sonando ahora" : "Disponible";
    }

    static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
    }

    /** A query word matches by containment, or, from 4 letters on, a word one edit away. */
    private static boolean wordMatches(String word, String text) {
        if (text.contains(word)) return true;
        for (String w : word.length() < 4 ? new String[0] : text.split(" ")) {
            if (Math.abs(w.length() - word.length()) <= 1 && editDistance(w, word) <= 1) return true;
        }
        return false;
    }

    private static int editDistance(String a, String b) {
        int[] prev = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) prev[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            int[] cur = new int[b.length() + 1];
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                cur[j] = Math.min(prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1), Math.min(prev[j], cur[j - 1]) + 1);
            }
            prev = cur;
        }
        return prev[b.length()];
    }

    private synchronized Reply tracks(Map<String, String> query) {
        String q = fold(query.getOrDefault("q", ""));
        String[] words = q.isEmpty() ? new String[0] : q.split(" ");
        String subcat = query.getOrDefault("subcat", "").trim();
        int perPage = Math.max(1, Math.min(50, parseInt(query.get("per_page"), 25)));
        List<Track> matched = new ArrayList<>();
        for (Track t : catalogue) {
            String text = fold(t.artist() + " " + t.title() + " " + t.album() + " " + t.year());
            boolean all = subcat.isEmpty() || fold(t.sub()).equals(fold(subcat));
            for (String w : words) all &= wordMatches(w, text);
            if (all) matched.add(t);
        }
        // Artist-prefix hits first, then title-prefix, artist, title; catalogue order within.
        matched.sort(Comparator.comparingInt((Track t) -> q.isEmpty() ? 0 : fold(t.artist()).startsWith(q) ? 0
                : fold(t.title()).startsWith(q) ? 1 : fold(t.artist()).contains(q) ? 2 : fold(t.title()).contains(q) ? 3 : 4));
        int totalPages = Math.max(1, (matched.size() + perPage - 1) / perPage);
        int page = Math.max(1, Math.min(totalPages, parseInt(query.get("page"), 1)));
        Item cur = current(System.currentTimeMillis());
        List<Object> rows = new ArrayList<>();
        for (Track t : matched.subList(Math.min(matched.size(), (page - 1) * perPage), Math.min(matched.size(), page * perPage))) {
            String av = availability(t, cur);
            rows.add(Json.obj("id", t.id(), "artist", t.artist(), "title", t.title(), "album", t.album(), "year", t.year(),
                    "duration", t.duration(), "album_art", t.art(), "subcategory", t.sub(),
                    "can_request", av.equals("Disponible"), "availability_label", av));
        }
        Map<String, Integer> counts = new TreeMap<>();
        for (Track t : catalogue) counts.merge(t.sub(), 1, Integer::sum);
        List<Object> subs = new ArrayList<>();
        counts.forEach((name, n) -> subs.add(Json.obj("name", name, "track_count", n)));
        // Accented spellings of what an accent-less query found: "mana" gives "Maná Nocturna".
        Set<String> accented = new LinkedHashSet<>();
        Set<String> artists = new LinkedHashSet<>();
        for (Track t : matched) {
            artists.add(t.artist());
            for (String field : new String[]{t.artist(), t.title(), t.album()}) {
                for (String w : words) {
                    if (w.length() >= 3 && !Normalizer.normalize(field, Normalizer.Form.NFD).equals(field)
                            && fold(field).contains(w) && !field.toLowerCase(Locale.ROOT).contains(w)) accented.add(field);
                }
            }
        }
        return Reply.json(200, Json.obj("ok", true, "query", query.getOrDefault("q", ""), "subcat", subcat,
                "subcategories", subs, "tracks", rows, "total_catalog_songs", catalogue.size(), "total_matched", matched.size(),
                "page", page, "per_page", perPage, "total_pages", totalPages,
                "accented_suggestions", accented.stream().limit(6).toList(), "matched_artists", artists.stream().limit(10).toList()));
    }

    private static int parseInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    // ---- requests and telemetry ----

    private static Reply refuse(int status, String error) {
        return Reply.json(status, Json.obj("ok", false, "error", error));
    }

    private synchronized Reply request(String body) {
        Map<String, Object> in;
        try {
            in = Json.parseObject(body);
        } catch (RuntimeException e) {
            return refuse(400, "El pedido no llegó como JSON.");
        }
        long songId = Json.num(in, "song_id", 0);
        Track t = catalogue.stream().filter(x -> x.id() == songId).findFirst().orElse(null);
        String who = Json.str(in, "requester", Json.str(in, "username", ""));
        String dedication = Json.str(in, "dedication", "");
        String voice = Json.str(in, "voice_audio_b64", "").replaceAll("\\s+", "");
        if (t == null) return refuse(404, "La canción " + songId + " no está en el catálogo.");
        if (who.isEmpty()) return refuse(400, "Escribe tu nombre para pedir una canción.");
        if (who.length() > 40) return refuse(400, "El nombre pasa de 40 caracteres.");
        if (dedication.length() > 280) return refuse(400, "La dedicatoria pasa de 280 caracteres.");
        try {
            Base64.getDecoder().decode(voice);
        } catch (IllegalArgumentException e) {
            return refuse(400, "La nota de voz no es Base64 válido.");
        }
        String availability = availability(t, current(System.currentTimeMillis()));
        if (!availability.equals("Disponible")) return refuse(409, "«" + t.title() + "»: " + availability + ".");
        if (queue.stream().filter(q -> q.requester.equalsIgnoreCase(who)).count() >= 3) {
            return refuse(429, "Ya tienes 3 pedidos en la cola; espera a que suenen.");
        }
        Req q = new Req(requests.size() + 1, t, who, dedication, !voice.isEmpty(), System.currentTimeMillis());
        queue.add(q);
        requests.add(q);
        return Reply.json(200, Json.obj("ok", true, "message", "¡Listo, " + who + "! «" + t.title() + "» de " + t.artist()
                + " entra en la cola (lugar " + queue.size() + ").", "request_id", q.id, "position", queue.size(),
                "status", "queued", "has_voice_intro", q.voice));
    }

    private synchronized Reply syncTelemetry(String body) {
        try {
            Map<String, Object> in = Json.parseObject(body);
            in.put("received_at", iso(System.currentTimeMillis()));
            telemetry.add(in);
            if (telemetry.size() > 500) telemetry.remove(0);
            return Reply.json(200, Json.obj("ok", true, "count", telemetry.size()));
        } catch (RuntimeException e) {
            return refuse(400, "Telemetry must be a JSON object.");
        }
    }

    private synchronized Map<String, Object> telemetryReports() {
        return Json.obj("ok", true, "count", telemetry.size(), "reports", new ArrayList<>(telemetry));
    }
}

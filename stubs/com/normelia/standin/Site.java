/*
 * Stands in for the other web hosts the app reads:
 * - nebulafm.example: GET /api/live/schedule (current, next and upcoming shows from schedule.tsv
 *   and the clock in America/Chicago);
 * - radio-site.example: GET /api/live/monetization (monetization.json plus live click counts),
 *   POST /api/live/sponsor-click, /assets/data/mobile_ads_config.json,
 *   /assets/config/affiliates.json, /privacy.html;
 * - magazine.example: /assets/data/daily_edition.json and weekly_issue.json (from magazine.json,
 *   dated by the clock), /articles/<slug>.html (data/articles);
 * - radio-app.example: POST /api/live/analytics/event, and GET /api/live/analytics/events to read
 *   the received events back (optional ?event_name=).
 */
package com.normelia.standin;

import com.normelia.standin.StandInServer.Reply;
import com.normelia.standin.StandInServer.Request;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Site {
    private record Slot(int id, String days, int startMin, int endMin, String title, String host, String desc) {
    }

    private record Show(Slot slot, ZonedDateTime start, ZonedDateTime end) {
    }

    private static final Locale ES = Locale.forLanguageTag("es-MX");
    private final Path data;
    private final List<Slot> slots = new ArrayList<>();
    private final Map<String, Object> monetization;
    private final Map<String, Object> magazine;
    private final Map<String, Integer> clicks = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> events = new ArrayList<>();

    Site(Path data) throws IOException {
        this.data = data;
        for (String line : Files.readAllLines(data.resolve("schedule.tsv"))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            slots.add(new Slot(Integer.parseInt(f[0]), f[1], minutes(f[2]), minutes(f[3]), f[4], f[5], f[6]));
        }
        monetization = Json.parseObject(Files.readString(data.resolve("monetization.json")));
        magazine = Json.parseObject(Files.readString(data.resolve("magazine.json")));
    }

    private static int minutes(String hhmm) {
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    private static ZoneId zone() {
        return ZoneId.of(System.getProperty("normelia.standin.zone", "America/Chicago"));
    }

    Reply handle(Request r) throws IOException {
        String p = r.path();
        switch (r.host()) {
            case "nebulafm.example":
                if (r.is("GET", "/api/live/schedule")) return Reply.json(200, schedule(ZonedDateTime.now(zone())));
                break;
            case "radio-site.example":
                if (r.is("GET", "/api/live/monetization")) return Reply.json(200, monetizationNow());
                if (r.is("POST", "/api/live/sponsor-click")) return sponsorClick(r.body());
                if (r.is("GET", "/assets/data/mobile_ads_config.json")) return file("mobile_ads_config.json", "application/json; charset=utf-8");
                if (r.is("GET", "/assets/config/affiliates.json")) return file("affiliates.json", "application/json; charset=utf-8");
                if (r.is("GET", "/privacy.html")) return file("privacy.html", "text/html; charset=utf-8");
                break;
            case "magazine.example":
                if (r.is("GET", "/assets/data/daily_edition.json")) return Reply.json(200, edition(LocalDate.now(zone())));
                if (r.is("GET", "/assets/data/weekly_issue.json")) return Reply.json(200, weeklyIssue(LocalDate.now(zone())));
                if (r.method().equals("GET") && p.matches("/articles/[a-z0-9-]+\\.html")
                        && Files.exists(data.resolve("articles").resolve(p.substring(10)))) {
                    return file("articles/" + p.substring(10), "text/html; charset=utf-8");
                }
                break;
            case "radio-app.example":
                if (r.is("POST", "/api/live/analytics/event")) return analyticsEvent(r.body());
                if (r.is("GET", "/api/live/analytics/events")) return analyticsEvents(r.query().get("event_name"));
                break;
            default:
        }
        return null;
    }

    private Reply file(String name, String type) throws IOException {
        return new Reply(200, type, Files.readAllBytes(data.resolve(name)));
    }

    // ---- schedule ----

    private List<Show> showsAround(ZonedDateTime now) {
        List<Show> shows = new ArrayList<>();
        LocalDate today = now.toLocalDate();
        for (LocalDate d = today.minusDays(1); !d.isAfter(today.plusDays(2)); d = d.plusDays(1)) {
            for (Slot s : slots) {
                if (s.days().indexOf('0' + d.getDayOfWeek().getValue()) < 0) continue;
                ZonedDateTime start = d.atStartOfDay(now.getZone()).plusMinutes(s.startMin());
                shows.add(new Show(s, start, d.atStartOfDay(now.getZone()).plusMinutes(s.endMin())));
            }
        }
        shows.sort((a, b) -> a.start().compareTo(b.start()));
        return shows;
    }

    private Map<String, Object> showJson(Show s, ZonedDateTime now) {
        DateTimeFormatter hm = DateTimeFormatter.ofPattern("HH:mm");
        long days = ChronoUnit.DAYS.between(now.toLocalDate(), s.start().toLocalDate());
        String dayLabel = days == 0 ? "HOY" : days == 1 ? "MAÑANA"
                : s.start().getDayOfWeek().getDisplayName(java.time.format.TextStyle.FULL, ES).toUpperCase(ES);
        return Json.obj("event_id", s.slot().id() * 1000 + s.start().getDayOfYear(), "slot_id", s.slot().id(),
                "title", s.slot().title(), "host", s.slot().host(), "desc", s.slot().desc(),
                "time_range_label", s.start().format(hm) + " - " + (s.slot().endMin() == 1440 ? "24:00" : s.end().format(hm)),
                "day_label", dayLabel, "starts_at", s.start().toOffsetDateTime().toString(),
                "ends_at", s.end().toOffsetDateTime().toString(),
                "is_live", !s.start().isAfter(now) && s.end().isAfter(now));
    }

    Map<String, Object> schedule(ZonedDateTime now) {
        Show current = null;
        Show next = null;
        List<Object> upcoming = new ArrayList<>();
        for (Show s : showsAround(now)) {
            if (!s.end().isAfter(now)) continue;
            if (current == null && !s.start().isAfter(now)) current = s;
            else if (next == null) next = s;
            if (upcoming.size() < 8) upcoming.add(showJson(s, now));
        }
        return Json.obj("ok", true, "timezone", now.getZone().getId(),
                "server_now_ct", now.format(DateTimeFormatter.ofPattern("EEE d MMM, HH:mm zzz", ES)),
                "current_show", current == null ? null : showJson(current, now),
                "next_show", next == null ? null : showJson(next, now), "upcoming_events", upcoming);
    }

    /** Title of the first show that starts after the given instant, for the playout's teasers. */
    String nextShowTitle(long atMs) {
        ZonedDateTime at = Instant.ofEpochMilli(atMs).atZone(zone());
        for (Show s : showsAround(at)) {
            if (s.start().isAfter(at)) return s.slot().title();
        }
        return "la programación de mañana";
    }

    // ---- monetization ----

    @SuppressWarnings("unchecked")
    String sponsorName(int turn) {
        List<Object> sponsors = (List<Object>) monetization.get("sponsors");
        if (sponsors == null || sponsors.isEmpty()) return "nuestros patrocinadores";
        return Json.str((Map<String, Object>) sponsors.get(Math.floorMod(turn, sponsors.size())), "name", "");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> monetizationNow() {
        Map<String, Object> out = new java.util.LinkedHashMap<>(monetization);
        List<Object> sponsors = new ArrayList<>();
        for (Object o : (List<Object>) monetization.getOrDefault("sponsors", List.of())) {
            Map<String, Object> s = new java.util.LinkedHashMap<>((Map<String, Object>) o);
            s.put("clicks", clicks.getOrDefault(Json.str(s, "id", ""), 0));
            sponsors.add(s);
        }
        out.put("sponsors", sponsors);
        out.put("generated_at", Instant.now().toString());
        return out;
    }

    private Reply sponsorClick(String body) {
        String id;
        try {
            id = Json.str(Json.parseObject(body), "sponsor_id", "");
        } catch (RuntimeException e) {
            return Reply.json(400, Json.obj("ok", false, "error", "Body must be JSON {\"sponsor_id\": ...}"));
        }
        if (id.isEmpty()) return Reply.json(400, Json.obj("ok", false, "error", "sponsor_id is missing"));
        int n = clicks.merge(id, 1, Integer::sum);
        return Reply.json(200, Json.obj("ok", true, "sponsor_id", id, "clicks", n));
    }

    // ---- magazine ----

    private static LocalDate monday(LocalDate d) {
        return d.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
    }

    private long issueNumber(LocalDate today) {
        LocalDate first = LocalDate.parse(Json.str(magazine, "first_issue_monday", "2025-01-06"));
        return Json.num(magazine, "first_issue_number", 1) + ChronoUnit.WEEKS.between(first, monday(today));
    }

    private String weekLabel(LocalDate today) {
        return "Edición Semanal #" + issueNumber(today) + " · semana del "
                + monday(today).format(DateTimeFormatter.ofPattern("d 'de' MMMM", ES));
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> edition(LocalDate today) {
        int todayIndex = today.getDayOfWeek().getValue() - 1;
        List<Object> daysIn = (List<Object>) magazine.getOrDefault("schedule_days", List.of());
        // Today's cover is the latest article of the week already published.
        long active = daysIn.isEmpty() ? 0 : Json.num((Map<String, Object>) daysIn.get(0), "day_index", 0);
        for (Object o : daysIn) {
            long idx = Json.num((Map<String, Object>) o, "day_index", 0);
            if (idx <= todayIndex) active = Math.max(active, idx);
        }
        List<Object> days = new ArrayList<>();
        for (Object o : daysIn) {
            Map<String, Object> a = article((Map<String, Object>) o, today);
            long idx = Json.num(a, "day_index", 0);
            a.put("day_badge", idx == active ? "PORTADA" : idx > todayIndex ? "PRÓXIMAMENTE" : "EDICIÓN");
            days.add(a);
        }
        List<Object> extras = new ArrayList<>();
        for (Object o : (List<Object>) magazine.getOrDefault("extra_articles", List.of())) {
            Map<String, Object> a = article((Map<String, Object>) o, today);
            a.put("day_badge", "ESPECIAL");
            a.put("publish_date", monday(today).toString());
            extras.add(a);
        }
        return Json.obj("active_day_index", active, "issue_number", issueNumber(today), "week_label", weekLabel(today),
                "dateline_label", today.format(DateTimeFormatter.ofPattern("EEEE d 'de' MMMM 'de' yyyy", ES)),
                "schedule_days", days, "extra_articles", extras,
                "world_news_briefs", magazine.getOrDefault("world_news_briefs", List.of()));
    }

    private Map<String, Object> article(Map<String, Object> in, LocalDate today) {
        Map<String, Object> a = new java.util.LinkedHashMap<>(in);
        String slug = Json.str(in, "slug", "");
        a.put("publish_date", monday(today).plusDays(Math.min(6, Math.max(0, Json.num(in, "day_index", 0)))).toString());
        a.put("url", "/articles/" + slug + ".html");
        a.put("hero_image", "/assets/img/" + slug + ".png");
        return a;
    }

    Map<String, Object> weeklyIssue(LocalDate today) {
        return Json.obj("issue_number", issueNumber(today), "week_label", weekLabel(today),
                "editorial_note", Json.str(magazine, "editorial_note", ""));
    }

    // ---- analytics ----

    private synchronized Reply analyticsEvent(String body) {
        Map<String, Object> in;
        try {
            in = Json.parseObject(body);
        } catch (RuntimeException e) {
            return Reply.json(400, Json.obj("ok", false, "error", "Event must be a JSON object"));
        }
        if (Json.str(in, "event_name", "").isEmpty()) {
            return Reply.json(400, Json.obj("ok", false, "error", "event_name is missing"));
        }
        in.put("received_at", Instant.now().toString());
        events.add(in);
        if (events.size() > 2000) events.remove(0);
        return Reply.json(200, Json.obj("ok", true, "event_count", events.size()));
    }

    private synchronized Reply analyticsEvents(String name) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> e : events) {
            if (name == null || name.equals(Json.str(e, "event_name", ""))) out.add(e);
        }
        return Reply.json(200, Json.obj("ok", true, "count", out.size(), "events", out));
    }
}

/*
 * Checks the schedule panel and the show subline against the JSON served at
 * LiveScheduleController.SCHEDULE_URL. Rows must match the server's current, next and upcoming
 * shows, stay unchanged after a failed refresh, and switch to English after AppLang.toggle and
 * applyLanguage. One test reads the controller from the launched MainActivity by reflection. The
 * others build their own on a plain activity through fetchedController, which waits for the first
 * callback. Expected values are read from the same server the app queries, so the tests follow
 * whatever week it serves rather than fixed titles.
 */
package com.normelia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normelia.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The companion card's schedule panel and the show subline, from the stand-in schedule server. */
@RunWith(RobolectricTestRunner.class)
public class LiveScheduleControllerTest {

    /**
     * Reads the same schedule the controller parses; a fetch failure becomes an AssertionError so
     * callers, including lambdas, need no checked exception handling.
     */
    private static JSONObject serverSchedule() {
        try {
            return AnalyticsTrackerTest.getJson(LiveScheduleController.SCHEDULE_URL);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of each schedule row (time tag, title, subline, badge), shown or not. */
    private static List<List<String>> rows(View panel) {
        // Only ViewGroup children count as rows, so a TextView placed directly in the panel is
        // skipped; the panel itself must be a ViewGroup or the cast throws.
        List<List<String>> rows = new ArrayList<>();
        ViewGroup list = (ViewGroup) panel;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof ViewGroup) {
                List<String> texts = new ArrayList<>();
                collect(list.getChildAt(i), texts);
                rows.add(texts);
            }
        }
        return rows;
    }

    /**
     * Gathers text depth-first without checking visibility, so a hidden field still occupies its
     * index and each row's positions stay fixed.
     */
    private static void collect(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** A controller of its own, fetched once from the stand-in. */
    private static LiveScheduleController fetchedController(Activity activity, LiveScheduleController.ScheduleShow[] notified) {
        // startAll runs before the refresh so the request finds a server; the callback fills the
        // caller's two-slot array with the current and next show.
        StandInServer.startAll();
        LiveScheduleController controller = new LiveScheduleController(activity, (current, next) -> {
            notified[0] = current;
            notified[1] = next;
        });
        controller.refreshAsync();
        // Polls up to 100 times, idling the main looper and then sleeping 100 ms, about 10 s in
        // all; idling lets work posted to the main looper, such as the callback, run.
        for (int i = 0; i < 100 && notified[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // If no callback came in time, the test fails here rather than on a null later.
        assertNotNull(notified[0]);
        return controller;
    }

    @Test
    public void schedulePanelAndSublineFollowTheServerAndKeepTheirStateWhenItFails() {
        View screen = MainActivityTest.launch();
        MainActivityTest.find(screen, "📅 Programación En Vivo").performClick();
        TextView subline = MainActivityTest.field("brandSubtitleView");
        LiveScheduleController controller = MainActivityTest.field("liveScheduleController");
        View panel = controller.getScheduleView();
        // Each poll refetches the server JSON, so the expected texts and the panel are compared
        // against the same answer; optJSONObject(2) checks that a third upcoming entry is listed
        // too.
        assertTrue(MainActivityTest.waitFor(() -> {
            JSONObject server = serverSchedule();
            JSONObject current = server.optJSONObject("current_show");
            JSONObject next = server.optJSONObject("next_show");
            List<String> texts = RobolectricHost.shownTexts(panel);
            return subline.getText().toString().equals("● EN VIVO: " + current.optString("title") + " ▾")
                    && texts.containsAll(Arrays.asList(current.optString("time_range_label") + " · EN VIVO AHORA",
                    current.optString("title"), next.optString("time_range_label") + " · SIGUIENTE", next.optString("title"),
                    server.optJSONArray("upcoming_events").optJSONObject(2).optString("title")));
        }));

        // Texts taken after a good load are the baseline that the failed refreshes must leave
        // untouched.
        List<String> before = RobolectricHost.shownTexts(panel);
        String sublineBefore = subline.getText().toString();
        // Both values are tried in turn; the assertion message is the value, so a failure shows
        // which one changed the panel or subline.
        for (String answer : new String[]{"nebulafm.example:200", "nebulafm.example:503"}) {
            System.setProperty("normelia.standin.down", answer);
            try {
                controller.refreshAsync();
                // refreshAsync returns at once, so 1500 ms of app time lets the failed answer
                // arrive and be handled before comparing.
                RobolectricHost.run(1500);
            } finally {
                System.clearProperty("normelia.standin.down");
            }
            assertEquals(answer, before, RobolectricHost.shownTexts(panel));
            assertEquals(answer, sublineBefore, subline.getText().toString());
        }
    }

    @Test
    public void theLiveShowLeadsOnceTheNextIsFlaggedAndTheListStopsAtSixRows() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LiveScheduleController.ScheduleShow[] notified = new LiveScheduleController.ScheduleShow[2];
        // Before any answer the subline names the station's schedule.
        assertEquals("● ¡Yo Soy Nebula FM! · Programación En Vivo 24/7 ▾",
                new LiveScheduleController(activity, null).formatLiveShowSubline());

        LiveScheduleController controller = fetchedController(activity, notified);
        JSONObject server = serverSchedule();
        JSONObject current = server.getJSONObject("current_show");
        // The listener receives the current show with isLive set and the next with isNext set,
        // matched to the server by event_id.
        assertEquals(current.getInt("event_id"), notified[0].eventId);
        assertTrue(notified[0].isLive);
        assertEquals(server.getJSONObject("next_show").getInt("event_id"), notified[1].eventId);
        assertTrue(notified[1].isNext);

        // The server's upcoming list repeats the live show first; it is listed once.
        JSONArray upcoming = server.getJSONArray("upcoming_events");
        assertEquals(current.getInt("event_id"), upcoming.getJSONObject(0).getInt("event_id"));
        // More than six upcoming entries are needed for the six-row cap to be tested at all.
        assertTrue(upcoming.length() > 6);
        List<List<String>> rows = rows(controller.getScheduleView());
        // The upcoming list's first entry duplicates the live show, so row 0 is the live show and
        // rows 1 to 5 come from upcoming indexes 1 to 5.
        assertEquals(6, rows.size());
        assertEquals(Arrays.asList(current.getString("time_range_label") + " · EN VIVO AHORA", current.getString("title"),
                current.getString("desc"), "EN VIVO"), rows.get(0));
        for (int i = 1; i < 6; i++) {
            JSONObject show = upcoming.getJSONObject(i);
            // Only row 1 carries the next tag and the PRÓXIMO badge; for example, upcoming index 3
            // expects its time_range_label alone, then its title, desc and day_label as badge.
            String tag = i == 1 ? " · SIGUIENTE" : "";
            String badge = i == 1 ? "PRÓXIMO" : show.getString("day_label");
            assertEquals(Arrays.asList(show.getString("time_range_label") + tag, show.getString("title"),
                    show.getString("desc"), badge), rows.get(i));
        }
        controller.destroy();
    }

    @Test
    public void englishSwapsKnownTitlesHostsDescriptionsAndDays() {
        // Known Spanish titles are swapped only when the flag is true; an unknown title comes back
        // as is, false returns the input unchanged, and null gives an empty string.
        assertEquals("Late Night Legends Non-Stop", LiveScheduleController.localizeShowTitle("MADRUGADA DE LEYENDAS", true));
        assertEquals("Morning Rock Wake-Up: Spanish Rock Classics", LiveScheduleController.localizeShowTitle("Despertar Rockero", true));
        assertEquals("Rock Without Borders: Live Jukebox", LiveScheduleController.localizeShowTitle("Rock Sin Fronteras", true));
        assertEquals("Golden Hour: Ibero-American Rock", LiveScheduleController.localizeShowTitle("La Hora Dorada", true));
        assertEquals("Late Night Alternative & Latin Indie", LiveScheduleController.localizeShowTitle("Nocturno Alternativo", true));
        assertEquals("Tarde de Clásicos", LiveScheduleController.localizeShowTitle("Tarde de Clásicos", true));
        assertEquals("Despertar Rockero", LiveScheduleController.localizeShowTitle("Despertar Rockero", false));
        assertEquals("", LiveScheduleController.localizeShowTitle(null, true));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LiveScheduleController.ScheduleShow[] notified = new LiveScheduleController.ScheduleShow[2];
        LiveScheduleController controller = fetchedController(activity, notified);
        // The language is toggled and then applyLanguage is called, so the controller reformats
        // the schedule it already fetched.
        AppLang.toggle(activity);
        controller.applyLanguage();
        assertEquals("● ON AIR: " + LiveScheduleController.localizeShowTitle(notified[0].title, true) + " ▾",
                controller.formatLiveShowSubline());
        // Every description and host of the stand-in's week has an English line: a description
        // without one falls back to the English host.
        List<String> english = Arrays.asList(
                "Continuous non-stop rotation of Nebula FM's top rock catalog.",
                "Songs you request on nebulafm.example air live on our stream.",
                "Live Requests (@nebulafm)", "Nebula FM Late Night Studio", "Nebula FM AutoDJ & Live Studio", "Special @nebulafm");
        List<List<String>> rows = rows(controller.getScheduleView());
        // Rows 0 and 1 keep their places after the switch, now tagged ON AIR NOW and UP NEXT with
        // ON AIR and NEXT badges.
        assertTrue(rows.get(0).get(0).endsWith(" · ON AIR NOW") && rows.get(0).get(3).equals("ON AIR"));
        assertTrue(rows.get(1).get(0).endsWith(" · UP NEXT") && rows.get(1).get(3).equals("NEXT"));
        // Every row's description slot must be one of the English lines, and no badge may still be
        // the Spanish HOY or MAÑANA.
        for (List<String> row : rows) {
            assertTrue(row.toString(), english.contains(row.get(2)));
            assertTrue(row.toString(), !row.get(3).equals("HOY") && !row.get(3).equals("MAÑANA"));
        }
        // At least one badge must be an English relative day, so a served week with none would
        // fail here.
        assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.get(3).equals("TODAY") || row.get(3).equals("TOMORROW")));
        controller.destroy();
    }
}

/*
 * Checks MonetizationRepository both through the app and in parts. The screens must show the
 * sponsors, promos and sale spots the site serves. A sponsor tap must open its page, raise its
 * click count on the server and log an analytics event. The private parsePayload must fill
 * defaults and skip bad entries, and fetchAsync must read the ad and affiliate settings. With the
 * site down, built-in sponsors still cover a sponsor break until Reintentar reloads the list.
 * Server state is read back through AnalyticsTrackerTest.getJson, so counts are compared before
 * and after rather than as fixed numbers.
 */
package com.normelia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.normelia.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MonetizationRepositoryTest {

    /**
     * Looks up one sponsor's current click total in the served list; an unknown id fails the test
     * rather than returning zero.
     */
    private static int clicks(String sponsorId) throws Exception {
        JSONArray sponsors = AnalyticsTrackerTest.getJson(MonetizationRepository.MONETIZATION_URL).getJSONArray("sponsors");
        for (int i = 0; i < sponsors.length(); i++) {
            if (sponsors.getJSONObject(i).getString("id").equals(sponsorId)) return sponsors.getJSONObject(i).getInt("clicks");
        }
        throw new AssertionError("no sponsor " + sponsorId);
    }

    private static String lastOpenedUrl(Application app) {
        // getNextStartedActivity removes the intent it returns, so each call sees only activities
        // started since the previous one, and null when none was started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    @Test
    public void theSitesSponsorsFillTheScreensAndASponsorTapIsCounted() throws Exception {
        View screen = MainActivityTest.launch();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(MainActivityTest.waitFor(() -> RobolectricHost.shownTexts(screen)
                .contains("Cafetería La Esquina Sonora · Café de olla y vinilos desde 1994")));
        List<String> promos = Arrays.asList("Cafetería La Esquina Sonora — Café, pan dulce y rock en vivo",
                "Taller de Guitarras Volumen — Reparación y ajuste de guitarras");
        // Either promo line may be on screen, so one match is enough.
        assertTrue(RobolectricHost.shownTexts(screen).stream().anyMatch(promos::contains));

        MainActivityTest.find(screen, "Patrocinios").performClick();
        assertTrue(RobolectricHost.shownTexts(screen).containsAll(Arrays.asList(
                "Taller de Guitarras Volumen", "Cambio de cuerdas gratis en tu primera visita.", "Festival Rock del Río 2026")));
        // Reading the count before the tap keeps the check independent of earlier taps in the same
        // server run.
        int before = clicks("taller-volumen");
        MainActivityTest.find(screen, "Agendar cita ->").performClick();
        assertEquals("https://radio-site.example/patrocinadores/taller-volumen", lastOpenedUrl(app));
        assertTrue(MainActivityTest.waitFor(() -> {
            try {
                // The click is reported asynchronously, so the count is polled until it is exactly
                // one higher; a read error counts as not yet.
                return clicks("taller-volumen") == before + 1;
            } catch (Exception e) {
                return false;
            }
        }));
        JSONArray sponsorClicks = AnalyticsTrackerTest.events("sponsor_click");
        JSONObject last = sponsorClicks.getJSONObject(sponsorClicks.length() - 1);
        assertEquals("taller-volumen", last.getJSONObject("params").getString("sponsor_id"));
        assertEquals(AnalyticsTracker.getClientId(app), last.getString("client_id"));

        MainActivityTest.find(screen, "Anúnciate").performClick();
        List<String> advertise = RobolectricHost.shownTexts(screen);
        assertTrue(advertise.containsAll(Arrays.asList("Patrocinio Oro — $299 / 30 días", "Comprar Espacio ($299) ->",
                "Presenta un Programa — $499 / 30 días", "ESPACIO OCUPADO", "Ver Política de Privacidad ->")));
        // The sold slot shows ESPACIO OCUPADO, and its buy label must be absent.
        assertFalse(advertise.contains("Comprar Espacio ($499) ->"));
        MainActivityTest.find(screen, "Comprar Espacio ($299) ->").performClick();
        // The purchase link has the slot in the buy_spot query and more after the fragment mark,
        // so only the prefix is fixed.
        assertTrue(lastOpenedUrl(app).startsWith(MonetizationRepository.BASE_SITE_URL + "?buy_spot=oro#"));
    }

    private static MonetizationRepository.MonetizationData parse(String json) {
        // parsePayload is private, so it is called by reflection with explicit parameter types;
        // null for both configs leaves only the JSON to parse.
        return ReflectionHelpers.callStaticMethod(MonetizationRepository.class, "parsePayload",
                ClassParameter.from(String.class, json),
                ClassParameter.from(MonetizationRepository.AdMobConfig.class, null),
                ClassParameter.from(MonetizationRepository.MusicAffiliatesConfig.class, null));
    }

    @Test
    public void parsingFillsDefaultsAndOnlyAvailableSlotsCanBeBought() {
        // The payload includes a disabled presented_by, a non-object sponsor entry, clicks given
        // as a string, blank and padded features, and slots with no status, upper-case AVAILABLE
        // and sold. It also has an affiliate link with only a label.
        MonetizationRepository.MonetizationData data = parse("{\"presented_by\":{\"enabled\":false,\"name\":\"X\"},"
                + "\"sponsors\":[{\"id\":\"a\",\"name\":\"A\",\"clicks\":\"7\"},\"not an object\"],"
                + "\"sponsor_slots\":[{\"id\":\"oro\",\"features\":[\"  HD \",\"\",\"Logo\"]},"
                + "{\"id\":\"plata\",\"status\":\"AVAILABLE\"},{\"id\":\"show\",\"status\":\"sold\"}],"
                + "\"affiliates\":{\"links\":[{\"label\":\"Festival\"}]}}");
        // A disabled presented_by yields null even though it has a name.
        assertNull(data.presentedBy);
        // The string entry is skipped and the string clicks value "7" is read as 7; the missing
        // badge and url fall back to PATROCINADOR and the site base URL.
        assertEquals(1, data.sponsors.size());
        assertEquals(7, data.sponsors.get(0).clicks);
        assertEquals("PATROCINADOR", data.sponsors.get(0).badge);
        assertEquals(MonetizationRepository.BASE_SITE_URL, data.sponsors.get(0).url);
        // Features are trimmed and empties dropped: "  HD ", "", "Logo" becomes HD, Logo; a
        // missing duration becomes 30 days.
        assertEquals(Arrays.asList("HD", "Logo"), data.sponsorSlots.get(0).features);
        assertEquals(30, data.sponsorSlots.get(0).durationDays);
        // A missing status and the upper-case AVAILABLE both count as available; sold does not.
        assertTrue(data.sponsorSlots.get(0).isAvailable());
        assertTrue(data.sponsorSlots.get(1).isAvailable());
        assertFalse(data.sponsorSlots.get(2).isAvailable());
        assertFalse(new MonetizationRepository.SponsorSlot("x", "", "", 0, 30, "", "", Collections.emptyList(), null).isAvailable());
        // Affiliates are enabled without an enabled flag, a link without a provider gets Boletos,
        // and a missing contact gets the default address.
        assertTrue(data.affiliatesEnabled);
        assertEquals("Boletos", data.affiliateLinks.get(0).provider);
        assertEquals("info@radio-site.example", data.advertiseEmail);
    }

    private static Object fetch() throws Exception {
        // One slot receives either the data object or the error string, so the caller tells the
        // outcome by type; the loop allows about 5 s, sleeping 50 ms and idling the main looper
        // each round, and returns null on timeout.
        Object[] result = new Object[1];
        new MonetizationRepository().fetchAsync(new MonetizationRepository.Callback() {
            @Override public void onSuccess(MonetizationRepository.MonetizationData data) {
                result[0] = data;
            }

            @Override public void onError(String message) {
                result[0] = message;
            }
        });
        for (int i = 0; i < 100 && result[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    @Test
    public void fetchReadsTheAdsAndAffiliateConfigs() throws Exception {
        StandInServer.startAll();
        // If fetch returned an error message, this cast throws ClassCastException and the test
        // fails there.
        MonetizationRepository.MonetizationData data = (MonetizationRepository.MonetizationData) fetch();
        assertTrue(data.adMobConfig.testMode);
        assertEquals(45, data.adMobConfig.adBreakRefreshCooldownSec);
        assertEquals("ca-app-pub-3940256099942544/6300978111", data.adMobConfig.androidAdBreakUnitId);
        assertTrue(data.musicAffiliates.hasActiveTags());
        assertTrue(data.musicAffiliates.disclosureText.startsWith("Como afiliados"));
    }

    @Test
    public void withTheSiteDownTheBuiltInSponsorsCoverABreakAndRetryLoadsTheList() throws Exception {
        // The property is set before launch so the first sponsor load already fails with HTTP 503;
        // finally clears it even if an assertion throws.
        System.setProperty("normelia.standin.down", "radio-site.example");
        View screen;
        try {
            screen = MainActivityTest.launch();
            MainActivityTest.find(screen, "Patrocinios").performClick();
            assertTrue(MainActivityTest.waitFor(() -> MainActivityTest.find(screen,
                    "No se pudieron cargar los patrocinadores (HTTP 503).") != null));

            MainActivityTest.find(screen, "En Vivo").performClick();
            // streamTitles gives the test the stream's listener, so ICY metadata can be fed in
            // directly.
            IcyLiveStreamEngine.Listener stream = RadioPlaybackServiceTest.streamTitles(RadioPlaybackServiceTest.playFromScreen(screen));
            // A SPONSOR SPOT title must still bring up a built-in sponsor for its topic, since the
            // served list never loaded.
            stream.onIcyMetadataSynced(IcyLiveStreamEngine.parseIcyMetadata("SPONSOR SPOT - Taxes", "", true));
            assertNotNull(MainActivityTest.find(screen, "Sunrise Business Center · Taxes & Bookkeeping"));
        } finally {
            System.clearProperty("normelia.standin.down");
        }
        // With the property cleared, Reintentar fetches again and the served sponsor list replaces
        // the error.
        MainActivityTest.find(screen, "Patrocinios").performClick();
        MainActivityTest.find(screen, "Reintentar").performClick();
        assertTrue(MainActivityTest.waitFor(() -> MainActivityTest.find(screen, "Taller de Guitarras Volumen") != null));
    }
}

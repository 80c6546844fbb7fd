/*
 * Loads the radio site's monetization settings on one background thread and hands the result to a
 * Callback on the Android main thread. fetchAsync first requests the live monetization payload;
 * only after a 2xx reply does it fetch the mobile ads config and then the music affiliate config,
 * each of which falls back to built-in defaults on any failure. parsePayload then merges all three
 * into a MonetizationData whose lists are unmodifiable. trackSponsorClickAsync queues a POST on
 * the same executor, so it waits behind any fetch already queued. The nested value classes hold
 * parsed settings and build search, profile and checkout URLs.
 */
package com.normelia.radio;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the monetization payload and the ad/affiliate configs from the web API.
 */
public final class MonetizationRepository {

    /**
     * Sent as the User-Agent header on every request this class makes, including the monetization,
     * ads config, affiliates config and sponsor-click calls.
     */
    private static final String MOBILE_USER_AGENT =
            "Mozilla/5.0 (Linux; Android 15; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36";

    /**
     * Endpoint read by fetchAsync; its JSON body is the input to parsePayload.
     */
    public static final String MONETIZATION_URL = "https://radio-site.example/api/live/monetization";
    public static final String SPONSOR_CLICK_URL = "https://radio-site.example/api/live/sponsor-click";
    public static final String MOBILE_ADS_CONFIG_URL = "https://radio-site.example/assets/data/mobile_ads_config.json";
    public static final String AFFILIATES_CONFIG_URL = "https://radio-site.example/assets/config/affiliates.json";
    public static final String PRIVACY_POLICY_URL = "https://radio-site.example/privacy.html";
    public static final String BASE_SITE_URL = "https://radio-site.example/";

    /**
     * Fallback IDs used by AdMobConfig.defaultStandby and by fetchAdMobConfigSync when the ads
     * config omits the matching keys.
     */
    public static final String DEFAULT_PUBLISHER_ID = "YOUR_ADSENSE_PUBLISHER_ID";
    public static final String DEFAULT_ANDROID_ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";
    public static final String DEFAULT_ANDROID_AD_BREAK_UNIT_ID = "YOUR_ADMOB_AD_UNIT_ID";

    /**
     * Both methods are invoked through the main-thread Handler, so implementations may touch UI
     * directly.
     */
    public interface Callback {
        void onSuccess(MonetizationData data);
        void onError(String message);
    }

    /**
     * Built by parsePayload only when the payload's presented_by object has enabled set to true,
     * so enabled is true on every parsed instance; otherwise MonetizationData.presentedBy is null.
     */
    public static final class PresentedBy {
        public final boolean enabled;
        public final String label;
        public final String name;
        public final String url;
        public final String tagline;

        public PresentedBy(boolean enabled, String label, String name, String url, String tagline) {
            this.enabled = enabled;
            this.label = label;
            this.name = name;
            this.url = url;
            this.tagline = tagline;
        }
    }

    /**
     * One active sponsor from the payload's sponsors array; missing keys get parse defaults, such
     * as a site-root url and a clicks count of 0.
     */
    public static final class SponsorItem {
        public final String id;
        public final String name;
        public final String badge;
        public final String headline;
        public final String copy;
        public final String cta;
        public final String url;
        /**
         * Count taken as delivered by the server; tracking a click through trackSponsorClickAsync
         * does not change this value locally.
         */
        public final int clicks;

        public SponsorItem(String id, String name, String badge, String headline,
                           String copy, String cta, String url, int clicks) {
            this.id = id;
            this.name = name;
            this.badge = badge;
            this.headline = headline;
            this.copy = copy;
            this.cta = cta;
            this.url = url;
            this.clicks = clicks;
        }
    }

    /**
     * A purchasable sponsorship offer; parsePayload defaults status to "available" and
     * durationDays to 30 when the keys are absent.
     */
    public static final class SponsorSlot {
        public final String id;
        public final String title;
        public final String tier;
        public final int priceUsd;
        public final int durationDays;
        public final String badgeOpen;
        public final String description;
        /**
         * Trimmed, non-blank feature strings; parsePayload wraps this list so it cannot be
         * modified.
         */
        public final List<String> features;
        public final String status;

        public SponsorSlot(String id, String title, String tier, int priceUsd, int durationDays,
                           String badgeOpen, String description, List<String> features, String status) {
            this.id = id;
            this.title = title;
            this.tier = tier;
            this.priceUsd = priceUsd;
            this.durationDays = durationDays;
            this.badgeOpen = badgeOpen;
            this.description = description;
            this.features = features;
            this.status = status;
        }

        /**
         * Case-insensitive, so "AVAILABLE" counts; a null status returns false because
         * equalsIgnoreCase(null) is false.
         */
        public boolean isAvailable() {
            return "available".equalsIgnoreCase(status);
        }

        /**
         * Appends the slot id as the buy_spot query value and jumps to the monetization section
         * anchor; for id "gold" the result is the site root plus
         * "?buy_spot=gold#vivarockMonetizationSection".
         */
        public String buildCheckoutPageUrl() {
            return MonetizationRepository.BASE_SITE_URL + "?buy_spot="
                    + id + "#vivarockMonetizationSection";
        }
    }

    /**
     * One ticket/concert link from the payload's affiliates.links array; provider defaults to
     * "Boletos" and url to the site root.
     */
    public static final class AffiliateLink {
        public final String label;
        public final String provider;
        public final String url;

        public AffiliateLink(String label, String provider, String url) {
            this.label = label;
            this.provider = provider;
            this.url = url;
        }
    }

    /**
     * Ad settings read from the mobile ads config; the constructor enforces two rules so callers
     * need not re-check them.
     */
    public static final class AdMobConfig {
        public final boolean enabled;
        public final boolean testMode;
        public final int adBreakRefreshCooldownSec;
        public final String publisherId;
        public final String appAdsTxtUrl;
        public final String privacyPolicyUrl;
        public final String androidAppId;
        public final String androidBannerUnitId;
        public final String androidAdBreakUnitId;

        public AdMobConfig(
                boolean enabled,
                boolean testMode,
                int adBreakRefreshCooldownSec,
                String publisherId,
                String appAdsTxtUrl,
                String privacyPolicyUrl,
                String androidAppId,
                String androidBannerUnitId,
                String androidAdBreakUnitId
        ) {
            this.enabled = enabled;
            this.testMode = testMode;
            // Clamps the cooldown to at least 30 seconds: a configured 10 becomes 30, while 45
            // stays 45.
            this.adBreakRefreshCooldownSec = Math.max(30, adBreakRefreshCooldownSec);
            this.publisherId = publisherId;
            this.appAdsTxtUrl = appAdsTxtUrl;
            this.privacyPolicyUrl = privacyPolicyUrl;
            this.androidAppId = androidAppId;
            this.androidBannerUnitId = androidBannerUnitId;
            // A null or empty ad-break unit falls back to the banner unit, so this field is empty
            // only when both are empty.
            this.androidAdBreakUnitId = (androidAdBreakUnitId != null && !androidAdBreakUnitId.isEmpty())
                    ? androidAdBreakUnitId : androidBannerUnitId;
        }

        /**
         * Used whenever the ads config cannot be fetched or parsed, and by MonetizationData when
         * handed a null config; this standby has enabled set to true and a 45-second cooldown.
         */
        public static AdMobConfig defaultStandby() {
            return new AdMobConfig(
                    true,
                    false,
                    45,
                    MonetizationRepository.DEFAULT_PUBLISHER_ID,
                    MonetizationRepository.BASE_SITE_URL + "app-ads.txt",
                    MonetizationRepository.PRIVACY_POLICY_URL,
                    MonetizationRepository.DEFAULT_ANDROID_ADMOB_APP_ID,
                    MonetizationRepository.DEFAULT_ANDROID_AD_BREAK_UNIT_ID,
                    MonetizationRepository.DEFAULT_ANDROID_AD_BREAK_UNIT_ID
            );
        }
    }

    /**
     * Affiliate tags for outbound music searches; the constructor normalises every field so none
     * is null afterwards.
     */
    public static final class MusicAffiliatesConfig {
        public final String amazonAssociateTag;
        public final String appleAffiliateToken;
        public final String appleCampaignToken;
        public final String disclosureText;

        public MusicAffiliatesConfig(
                String amazonAssociateTag,
                String appleAffiliateToken,
                String appleCampaignToken,
                String disclosureText
        ) {
            // Null becomes "" and values are trimmed, so hasActiveTags and the URL builders can
            // rely on isEmpty alone.
            this.amazonAssociateTag = amazonAssociateTag != null ? amazonAssociateTag.trim() : "";
            this.appleAffiliateToken = appleAffiliateToken != null ? appleAffiliateToken.trim() : "";
            // A null or blank campaign token falls back to "radiosite", so the ct parameter is
            // never empty.
            this.appleCampaignToken = (appleCampaignToken != null && !appleCampaignToken.trim().isEmpty())
                    ? appleCampaignToken.trim()
                    : "radiosite";
            // A null or blank disclosure falls back to the built-in Spanish text;
            // fetchMusicAffiliatesSync can therefore pass "" safely.
            this.disclosureText = (disclosureText != null && !disclosureText.trim().isEmpty())
                    ? disclosureText.trim()
                    : "Como afiliados de Amazon y socios de Apple Music, radio-site.example puede ganar una pequeña comisión por compras calificadas sin costo extra para ti.";
        }

        /**
         * Yields empty tags, so hasActiveTags is false and the built URLs carry no affiliate
         * parameters.
         */
        public static MusicAffiliatesConfig defaultConfig() {
            return new MusicAffiliatesConfig("", "", "radiosite", "");
        }

        /**
         * True when at least one of the two tags is non-empty; the campaign token alone never
         * activates tagging.
         */
        public boolean hasActiveTags() {
            return !amazonAssociateTag.isEmpty() || !appleAffiliateToken.isEmpty();
        }

        /**
         * The tag parameter is added only when a tag is set; enc turns spaces into "+", so "Soda
         * Stereo" becomes "Soda+Stereo".
         */
        public String buildAmazonMp3Url(String query) {
            String base = "https://www.amazon.com/s?k=" + enc(query) + "&i=digital-music";
            return amazonAssociateTag.isEmpty() ? base : base + "&tag=" + enc(amazonAssociateTag);
        }

        /**
         * Appends " vinyl cd" before encoding, so "Soda Stereo" searches for
         * "Soda+Stereo+vinyl+cd" in the popular category.
         */
        public String buildAmazonVinylUrl(String query) {
            String base = "https://www.amazon.com/s?k=" + enc(query + " vinyl cd") + "&i=popular";
            return amazonAssociateTag.isEmpty() ? base : base + "&tag=" + enc(amazonAssociateTag);
        }

        public String buildAppleMusicUrl(String query) {
            String base = "https://music.apple.com/us/search?term=" + enc(query);
            // Without an affiliate token neither at nor ct is added, even though the campaign
            // token always has a value.
            if (appleAffiliateToken.isEmpty()) {
                return base;
            }
            return base + "&at=" + enc(appleAffiliateToken) + "&ct=" + enc(appleCampaignToken);
        }

        /**
         * Turns a display name into a lowercase ASCII slug matching the site's page file names;
         * null or input with no letters or digits yields "artista".
         */
        public static String slugify(String value) {
            if (value == null) {
                return "artista";
            }
            // NFD splits accented letters into base letter plus combining mark, so the next regex
            // can strip the marks: "Maná" becomes "Mana".
            String normalized = Normalizer.normalize(value, Normalizer.Form.NFD);
            String noAccents = normalized.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
            // Each run of non-alphanumerics becomes one hyphen, then leading and trailing hyphens
            // are removed: "Maná Rock!" goes to "mana-rock-" and then "mana-rock".
            String slug = noAccents.toLowerCase(Locale.ROOT)
                    .replaceAll("[^a-z0-9]+", "-")
                    .replaceAll("^-+|-+$", "");
            return slug.isEmpty() ? "artista" : slug;
        }

        /**
         * Points to the site's static artist page, for example "artistas/mana-rock.html" under the
         * site root.
         */
        public static String buildArtistProfileWebUrl(String artistName) {
            return MonetizationRepository.BASE_SITE_URL + "artistas/" + slugify(artistName) + ".html";
        }

        /**
         * Slugs artist and album together, so "Maná" and "Sueños Líquidos" give
         * "albumes/mana-suenos-liquidos.html".
         */
        public static String buildAlbumProfileWebUrl(String artistName, String albumTitle) {
            String key = artistName + "-" + albumTitle;
            return MonetizationRepository.BASE_SITE_URL + "albumes/" + slugify(key) + ".html";
        }

        /**
         * Trims and URL-encodes as UTF-8 (spaces become "+"); null is treated as "" and any
         * encoding exception also returns "".
         */
        private static String enc(String value) {
            try {
                return URLEncoder.encode(value == null ? "" : value.trim(), "UTF-8");
            } catch (Exception err) {
                return "";
            }
        }
    }

    /**
     * The single result delivered to Callback.onSuccess; the two config fields are never null
     * after construction.
     */
    public static final class MonetizationData {
        public final boolean stripeLive;
        public final PresentedBy presentedBy;
        public final List<SponsorItem> sponsors;
        public final List<SponsorSlot> sponsorSlots;
        public final boolean affiliatesEnabled;
        public final String affiliatesTitle;
        public final List<AffiliateLink> affiliateLinks;
        public final String advertiseEmail;
        public final String advertiseLabel;
        public final AdMobConfig adMobConfig;
        public final MusicAffiliatesConfig musicAffiliates;

        public MonetizationData(
                boolean stripeLive,
                PresentedBy presentedBy,
                List<SponsorItem> sponsors,
                List<SponsorSlot> sponsorSlots,
                boolean affiliatesEnabled,
                String affiliatesTitle,
                List<AffiliateLink> affiliateLinks,
                String advertiseEmail,
                String advertiseLabel,
                AdMobConfig adMobConfig,
                MusicAffiliatesConfig musicAffiliates
        ) {
            this.stripeLive = stripeLive;
            this.presentedBy = presentedBy;
            this.sponsors = sponsors;
            this.sponsorSlots = sponsorSlots;
            this.affiliatesEnabled = affiliatesEnabled;
            this.affiliatesTitle = affiliatesTitle;
            this.affiliateLinks = affiliateLinks;
            this.advertiseEmail = advertiseEmail;
            this.advertiseLabel = advertiseLabel;
            // Null configs are swapped for the defaults so UI code can read adMobConfig and
            // musicAffiliates without null checks.
            this.adMobConfig = adMobConfig != null ? adMobConfig : AdMobConfig.defaultStandby();
            this.musicAffiliates = musicAffiliates != null ? musicAffiliates : MusicAffiliatesConfig.defaultConfig();
        }
    }

    /**
     * One worker thread runs every fetch and click POST in submission order, so requests never
     * overlap and the blocking config fetches run off the main thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so callbacks reach the UI thread no matter which thread created the
     * repository.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Queues the whole load on the worker; each run ends by posting either onSuccess or onError
     * through mainHandler.
     */
    public void fetchAsync(Callback callback) {
        executor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(MONETIZATION_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", MOBILE_USER_AGENT);

                // getResponseCode performs the request; 2xx bodies come from getInputStream,
                // others from getErrorStream, which may be null and then reads as "".
                int code = conn.getResponseCode();
                String body = readStream(code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream());
                // Non-2xx replies stop here, so the two config fetches are skipped and the caller
                // sees a message such as "HTTP 503".
                if (code < 200 || code >= 300) {
                    postError(callback, "HTTP " + code);
                    return;
                }
                // These run one after the other on the worker thread, each with 5-second timeouts,
                // and return defaults instead of throwing, so a config outage never fails the
                // load.
                AdMobConfig adMobConfig = fetchAdMobConfigSync();
                MusicAffiliatesConfig musicAffiliates = fetchMusicAffiliatesSync();
                MonetizationData data = parsePayload(body, adMobConfig, musicAffiliates);
                // data is effectively final, so the lambda can capture it for delivery on the main
                // thread.
                mainHandler.post(() -> callback.onSuccess(data));
            } catch (Exception err) {
                // Malformed JSON from parsePayload and network failures land here; a null
                // exception message is replaced by the Spanish network-error text.
                postError(callback, err.getMessage() != null ? err.getMessage() : "Error de red");
            } finally {
                // Disconnect runs on every path, including the early HTTP-error return.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    /**
     * Sends a click event for one sponsor and ignores the outcome; nothing is reported back to the
     * caller.
     */
    public void trackSponsorClickAsync(String sponsorId) {
        // Null or blank ids return before anything is queued, so no request is made for them.
        if (sponsorId == null || sponsorId.trim().isEmpty()) {
            return;
        }
        final String trimmed = sponsorId.trim();
        // Shares the worker with fetchAsync, so a click queued during a slow fetch is sent only
        // after that fetch finishes.
        executor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(SPONSOR_CLICK_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", MOBILE_USER_AGENT);

                // The body is the JSON object {"sponsor_id": id} with the id already trimmed.
                JSONObject payload = new JSONObject();
                payload.put("sponsor_id", trimmed);
                byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
                // try-with-resources closes the output stream, which completes the request body
                // before the response is requested.
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(bytes);
                }
                // Reading the status makes the POST actually complete; the response body itself is
                // never read.
                conn.getResponseCode();
            } catch (Exception err) {
                // Best-effort only.
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    /**
     * Passes the query and candidates straight through and returns the engine's answer unchanged.
     */
    public static boolean fuzzyMatch(String query, String... candidates) {
        return FuzzySearchEngine.matches(query, candidates);
    }

    /**
     * Passes the query and fields straight through and returns the engine's score unchanged.
     */
    public static int fuzzyScore(String query, String primary, String secondary, String... extra) {
        return FuzzySearchEngine.score(query, primary, secondary, extra);
    }

    /**
     * shutdownNow drops queued fetches and clicks without any callback and interrupts the running
     * task; later calls to fetchAsync or trackSponsorClickAsync are rejected by the executor with
     * an exception.
     */
    public void shutdown() {
        executor.shutdownNow();
    }

    /**
     * Hops to the main thread so onError runs on the same thread as onSuccess.
     */
    private void postError(Callback callback, String message) {
        mainHandler.post(() -> callback.onError(message));
    }

    /**
     * Reads the whole stream as UTF-8 and closes it through the reader; a null stream returns "".
     */
    private static String readStream(InputStream stream) throws Exception {
        if (stream == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            // readLine strips line terminators, so lines are joined with no separator; JSON
            // parsing is unaffected by the lost breaks.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        }
        return sb.toString();
    }

    /**
     * Returns an AdMobConfig no matter what: any non-2xx status, I/O error or JSON error yields
     * defaultStandby.
     */
    private static AdMobConfig fetchAdMobConfigSync() {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(MOBILE_ADS_CONFIG_URL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", MOBILE_USER_AGENT);

            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                return AdMobConfig.defaultStandby();
            }
            String body = readStream(conn.getInputStream());
            JSONObject root = new JSONObject(body);
            // The android object is optional; without it the app ID and both unit IDs keep their
            // defaults.
            JSONObject android = root.optJSONObject("android");
            String appId = DEFAULT_ANDROID_ADMOB_APP_ID;
            String bannerUnitId = DEFAULT_ANDROID_AD_BREAK_UNIT_ID;
            if (android != null) {
                // optString uses the fallback only when the key is missing, so an explicit ""
                // passes through; the AdMobConfig constructor then replaces an empty ad-break unit
                // with the banner unit.
                appId = android.optString("app_id", DEFAULT_ANDROID_ADMOB_APP_ID);
                bannerUnitId = android.optString("banner_unit_id", DEFAULT_ANDROID_AD_BREAK_UNIT_ID);
            }
            // Top-level keys carry their own defaults; a parsed config with no "enabled" key is
            // disabled, and a cooldown under 30 is raised to 30 by the constructor.
            return new AdMobConfig(
                    root.optBoolean("enabled", false),
                    root.optBoolean("test_mode", false),
                    root.optInt("ad_break_refresh_cooldown_sec", 45),
                    root.optString("adsense_publisher_id", DEFAULT_PUBLISHER_ID),
                    root.optString("app_ads_txt_url", BASE_SITE_URL + "app-ads.txt"),
                    root.optString("privacy_policy_url", PRIVACY_POLICY_URL),
                    appId,
                    bannerUnitId,
                    android != null
                            ? android.optString("ad_break_unit_id", bannerUnitId)
                            : bannerUnitId
            );
        } catch (Exception err) {
            // Covers malformed JSON as well as network failures, so the caller never sees an
            // exception from here.
            return AdMobConfig.defaultStandby();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Returns a MusicAffiliatesConfig no matter what; any non-2xx status or error yields
     * defaultConfig.
     */
    private static MusicAffiliatesConfig fetchMusicAffiliatesSync() {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(AFFILIATES_CONFIG_URL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", MOBILE_USER_AGENT);

            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                return MusicAffiliatesConfig.defaultConfig();
            }
            String body = readStream(conn.getInputStream());
            JSONObject root = new JSONObject(body);
            JSONObject amazon = root.optJSONObject("amazon");
            JSONObject apple = root.optJSONObject("apple");
            // Missing amazon or apple objects simply leave their tags empty rather than failing
            // the parse.
            String amazonTag = amazon != null ? amazon.optString("associate_tag", "").trim() : "";
            String appleToken = apple != null ? apple.optString("affiliate_token", "").trim() : "";
            // When the apple object is absent the campaign token is "radiosite", matching the
            // constructor's own fallback.
            String campaignToken = apple != null
                    ? apple.optString("campaign_token", "radiosite").trim()
                    : "radiosite";
            String disclosure;
            // The disclosure text depends on tagging: with no tags set it reads disclosure_es,
            // otherwise disclosure_active_es. For example, an Amazon tag alone selects
            // disclosure_active_es.
            if (amazonTag.isEmpty() && appleToken.isEmpty()) {
                disclosure = root.optString("disclosure_es", "");
            } else {
                disclosure = root.optString("disclosure_active_es", "");
            }
            // An empty disclosure chosen above is replaced by the constructor's built-in text.
            return new MusicAffiliatesConfig(amazonTag, appleToken, campaignToken, disclosure);
        } catch (Exception err) {
            // Also catches malformed JSON, keeping the outer fetch from failing because of the
            // affiliates file.
            return MusicAffiliatesConfig.defaultConfig();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Turns the monetization JSON into MonetizationData; only invalid top-level JSON throws, while
     * missing or mistyped sections fall back to defaults.
     */
    private static MonetizationData parsePayload(
            String json,
            AdMobConfig adMobConfig,
            MusicAffiliatesConfig musicAffiliates
    ) throws Exception {
        JSONObject root = new JSONObject(json);
        boolean stripeLive = root.optBoolean("stripe_live", false);

        // presentedBy stays null unless the object exists and its enabled flag is true; enabled:
        // false is treated the same as a missing section.
        PresentedBy presentedBy = null;
        JSONObject pb = root.optJSONObject("presented_by");
        if (pb != null && pb.optBoolean("enabled", false)) {
            presentedBy = new PresentedBy(
                    true,
                    pb.optString("label", "PRESENTADO POR"),
                    pb.optString("name", ""),
                    pb.optString("url", BASE_SITE_URL),
                    pb.optString("tagline", "")
            );
        }

        // Array entries that are not JSON objects are skipped, so sponsors can be shorter than the
        // source array.
        List<SponsorItem> sponsors = new ArrayList<>();
        JSONArray sponsorArray = root.optJSONArray("sponsors");
        if (sponsorArray != null) {
            for (int i = 0; i < sponsorArray.length(); i++) {
                JSONObject sponsor = sponsorArray.optJSONObject(i);
                if (sponsor == null) {
                    continue;
                }
                sponsors.add(new SponsorItem(
                        sponsor.optString("id", ""),
                        sponsor.optString("name", ""),
                        sponsor.optString("badge", "PATROCINADOR"),
                        sponsor.optString("headline", ""),
                        sponsor.optString("copy", ""),
                        sponsor.optString("cta", "Visitar ->"),
                        sponsor.optString("url", BASE_SITE_URL),
                        sponsor.optInt("clicks", 0)
                ));
            }
        }

        List<SponsorSlot> sponsorSlots = new ArrayList<>();
        JSONArray slotsArray = root.optJSONArray("sponsor_slots");
        if (slotsArray != null) {
            for (int i = 0; i < slotsArray.length(); i++) {
                JSONObject slot = slotsArray.optJSONObject(i);
                if (slot == null) {
                    continue;
                }
                // Feature strings are trimmed and blanks dropped: ["  HD ", "", "Logo"] becomes
                // ["HD", "Logo"].
                List<String> features = new ArrayList<>();
                JSONArray featArr = slot.optJSONArray("features");
                if (featArr != null) {
                    for (int f = 0; f < featArr.length(); f++) {
                        String feat = featArr.optString(f, "").trim();
                        if (!feat.isEmpty()) {
                            features.add(feat);
                        }
                    }
                }
                // Unlike sponsor fields, a missing status defaults to "available", so isAvailable
                // is true for slots that omit it.
                sponsorSlots.add(new SponsorSlot(
                        slot.optString("id", ""),
                        slot.optString("title", ""),
                        slot.optString("tier", ""),
                        slot.optInt("price_usd", 0),
                        slot.optInt("duration_days", 30),
                        slot.optString("badge_open", ""),
                        slot.optString("description", ""),
                        Collections.unmodifiableList(features),
                        slot.optString("status", "available")
                ));
            }
        }

        // With no affiliates object the section is disabled with an empty link list; once the
        // object is present, enabled defaults to true.
        boolean affiliatesEnabled = false;
        String affiliatesTitle = "Conciertos y Boletos";
        List<AffiliateLink> affiliateLinks = new ArrayList<>();
        JSONObject affiliatesWrap = root.optJSONObject("affiliates");
        if (affiliatesWrap != null) {
            // The section title keeps "Conciertos y Boletos" unless section_title is supplied.
            affiliatesEnabled = affiliatesWrap.optBoolean("enabled", true);
            affiliatesTitle = affiliatesWrap.optString("section_title", affiliatesTitle);
            JSONArray linksArray = affiliatesWrap.optJSONArray("links");
            if (linksArray != null) {
                for (int i = 0; i < linksArray.length(); i++) {
                    JSONObject link = linksArray.optJSONObject(i);
                    if (link == null) {
                        continue;
                    }
                    affiliateLinks.add(new AffiliateLink(
                            link.optString("label", ""),
                            link.optString("provider", "Boletos"),
                            link.optString("url", BASE_SITE_URL)
                    ));
                }
            }
        }

        // Defaults for the advertise call-to-action; each key in advertise_cta overrides only its
        // own value.
        String advertiseEmail = "info@radio-site.example";
        String advertiseLabel = "Comprar Espacio Publicitario";
        JSONObject advertise = root.optJSONObject("advertise_cta");
        if (advertise != null) {
            advertiseEmail = advertise.optString("email", advertiseEmail);
            advertiseLabel = advertise.optString("label", advertiseLabel);
        }

        // The three lists are wrapped unmodifiable here, so consumers of MonetizationData cannot
        // change them.
        return new MonetizationData(
                stripeLive,
                presentedBy,
                Collections.unmodifiableList(sponsors),
                Collections.unmodifiableList(sponsorSlots),
                affiliatesEnabled,
                affiliatesTitle,
                Collections.unmodifiableList(affiliateLinks),
                advertiseEmail,
                advertiseLabel,
                adMobConfig,
                musicAffiliates
        );
    }
}

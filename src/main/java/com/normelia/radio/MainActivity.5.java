/*
 * Drives the derived parts of the radio now-playing screen: the up-next line, a deduplicated deck
 * of recent tracks shown as a swipeable cover carousel, a rotating house ad card, an interpolated
 * track progress bar and the album art. The methods share state through fields.
 * latestServerNowPlaying and activeIcyMetadata feed the up-next strip and the deck.
 * pandoraCoverIndex decides which track the art, status text and story cards show. isAdModeActive
 * hides the carousel and changes how progress time is computed. The view fields must be assigned
 * before these methods run; only renderPandoraHeroCoverState checks some of them for null.
 */
package com.normelia.radio;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MainActivity extends AppCompatActivity {

    // Theme palette for runtime-built widget colors.
    private static final int COLOR_AMBER       = Color.parseColor("#F59E0B");
    /**
     * Muted tints the live status line at carousel index 0, and amber marks a past track being
     * browsed.
     */
    private static final int COLOR_MUTED       = Color.parseColor("#94A3B8");

    private StationApiRepository stationRepo;
    private ImageView albumArtView;
    /**
     * Trimmed URL of the last artwork requested; the async image callback compares against it to
     * drop results that are no longer current.
     */
    private String currentArtworkUrl = "";

    private IcyLiveStreamEngine.IcyMetadata activeIcyMetadata;
    /**
     * Server payload whose nowPlaying, recentHistory, upNextSummary and mystery flag feed both the
     * up-next strip and the cover deck.
     */
    private StationApiRepository.NowPlayingPayload latestServerNowPlaying;
    private TextView upNextView;

    private LinearLayout progressBlock;
    private ProgressBar trackProgressBar;
    private TextView trackTimeElapsedView;
    private TextView trackTimeRemainingView;

    private MonetizationRepository monetizationRepo;
    private MonetizationRepository.MonetizationData cachedMonetization;
    /**
     * Ad chosen by the last spot selection; it is also the ad a card click acts on.
     */
    private MonetizationRepository.SponsorItem currentHouseAd;
    private TextView houseAdBadgeView;
    private TextView houseAdNameView;
    private TextView houseAdHeadlineView;
    private TextView houseAdCopyView;
    private Button houseAdCtaBtn;

    private LinearLayout pandoraCoverNavRow;
    private TextView pandoraCoverStatusView;
    private TextView pandoraCoverPrevBtn;
    private TextView pandoraCoverNextBtn;
    private TextView pandoraBackLiveBtn;
    private LiveStoryCardsController storyCardsController;
    private StationApiRepository.TrackSnapshot currentLiveProfileTrack;
    /**
     * Progress is kept as a snapshot, elapsed seconds measured at trackedElapsedUpdatedAtMs, and
     * extrapolated forward on each UI refresh.
     */
    private double trackedDurationSec = 0d;
    private double trackedElapsedSec = 0d;
    private long trackedElapsedUpdatedAtMs = 0L;
    private boolean isAdModeActive = false;

    // Strict rotation to avoid repeats among sponsors
    private String lastHouseAdKey   = "";
    /**
     * Next position for round-robin ads, kept in the range 0 to pool size minus 1 by wrapping with
     * modulo.
     */
    private int houseAdRotationIndex = 0;

    private RadioPlaybackService playbackService;
    /**
     * Artist/title signature of the deck last rendered, so an unchanged payload skips a rebuild.
     */
    private String lastRecentCoversSig = "";
    private final List<StationApiRepository.TrackSnapshot> pandoraCoverItems = new ArrayList<>();
    /**
     * Index 0 is the live track; higher values step back through older history.
     */
    private int pandoraCoverIndex = 0;

    private void updateUpNextStrip(StationApiRepository.TrackSnapshot nowPlaying) {
        // A mystery flag from either the stream or the server overrides every source, so no next
        // track is revealed.
        if ((activeIcyMetadata != null && activeIcyMetadata.isKasemMystery) ||
            (latestServerNowPlaying != null && latestServerNowPlaying.kasemMysteryActive)) {
            upNextView.setText(AppLang.t(this, "🎙️ Historia del Rock en curso — Siguiente canción oculta (¡Sin spoilers!)", "🎙️ Rock Story on air — Next song hidden (No spoilers!)"));
            upNextView.setVisibility(View.VISIBLE);
            return;
        }

        String upNextSummary = "";

        // Priority 1: pending ICY metadata queued in the playback service
        if (playbackService != null && playbackService.isPlaying()) {
            IcyLiveStreamEngine.IcyMetadata pending = playbackService.getNextPendingMetadata();
            if (pending != null && !pending.isAdBreak && !pending.isKasemMystery && !pending.title.isEmpty()) {
                if (pending.artist.isEmpty()) {
                    upNextSummary = pending.title;
                } else {
                    upNextSummary = pending.artist + " — " + pending.title;
                }
            }
        }

        // Priority 2: Check server tracking queue if local queue is empty
        if (upNextSummary.isEmpty() && latestServerNowPlaying != null && latestServerNowPlaying.nowPlaying != null && nowPlaying != null && nowPlaying != latestServerNowPlaying.nowPlaying) {
            StationApiRepository.TrackSnapshot serverNext = latestServerNowPlaying.nowPlaying;
            String sub = serverNext.subcategory.toLowerCase(java.util.Locale.ROOT);
            if (!serverNext.live365AdBreak && !sub.contains("sweeper") && !sub.contains("commercial") && !serverNext.title.isEmpty()) {
                if (serverNext.artist.isEmpty()) {
                    upNextSummary = serverNext.title;
                } else {
                    upNextSummary = serverNext.artist + " — " + serverNext.title;
                }
            }
        }

        // Pass 3: Finally check the server's summary string if provided
        if (upNextSummary.isEmpty() && latestServerNowPlaying != null && !latestServerNowPlaying.upNextSummary.isEmpty()) {
            upNextSummary = latestServerNowPlaying.upNextSummary;
        }

        // When no source yields a summary, the view keeps its earlier text and visibility.
        if (!upNextSummary.isEmpty()) {
            upNextView.setText(AppLang.t(this, "A continuación: ", "Up next: ") + upNextSummary);
            upNextView.setVisibility(View.VISIBLE);
        }
        // Runs only when no mystery flag is set, because that branch returns earlier; this track
        // is the fallback used by getActivePandoraCoverTrack.
        if (nowPlaying != null) {
            currentLiveProfileTrack = nowPlaying;
        } else if (latestServerNowPlaying != null && latestServerNowPlaying.nowPlaying != null) {
            currentLiveProfileTrack = latestServerNowPlaying.nowPlaying;
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    // Pandora-style horizontal album cover swiper
    // ═════════════════════════════════════════════════════════════════════

    /**
     * Rebuilds the horizontal cover carousel list only if the sequence of playing tracks changes.
     * Reads from the server now-playing payload (nowPlaying and recentHistory), skipping ad breaks,
     * sweepers, commercials, jingles and duplicates.
     */
    private void renderRecentAlbumCoverCarousel() {
        if (latestServerNowPlaying == null) {
            return;
        }
        List<StationApiRepository.TrackSnapshot> decksList = new ArrayList<>();
        Set<String> seenKeys = new HashSet<>();

        // The live track is seeded first so it is always index 0 and its artist/title key blocks
        // repeats of it from history; it is filtered only for ad breaks, not by subcategory.
        if (latestServerNowPlaying.nowPlaying != null && !latestServerNowPlaying.nowPlaying.live365AdBreak) {
            StationApiRepository.TrackSnapshot np = latestServerNowPlaying.nowPlaying;
            seenKeys.add((np.artist + "|" + np.title).toLowerCase(java.util.Locale.ROOT));
            decksList.add(np);
        }

        if (latestServerNowPlaying.recentHistory != null) {
            for (StationApiRepository.TrackSnapshot track : latestServerNowPlaying.recentHistory) {
                if (track == null || track.live365AdBreak) {
                    continue;
                }
                String sub = track.subcategory != null
                        ? track.subcategory.toLowerCase(java.util.Locale.ROOT)
                        : "";
                if (sub.contains("sweeper") || sub.contains("commercial") || sub.contains("jingle")) {
                    continue;
                }
                String key = (track.artist + "|" + track.title).toLowerCase(java.util.Locale.ROOT);
                // The key is recorded before the size check, so duplicates are rejected
                // case-insensitively, and once 25 entries exist further tracks are only marked as
                // seen.
                if (seenKeys.add(key) && decksList.size() < 25) {
                    decksList.add(track);
                }
            }
        }

        if (decksList.isEmpty()) {
            return;
        }

        // The signature keeps original case, for example "A|B;C|D;", so a case-only change in a
        // title still triggers a rebuild even though deduplication ignores case.
        StringBuilder sigBuilder = new StringBuilder();
        for (StationApiRepository.TrackSnapshot track : decksList) {
            sigBuilder.append(track.artist).append('|').append(track.title).append(';');
        }
        String currentSig = sigBuilder.toString();
        if (currentSig.equals(lastRecentCoversSig)) {
            return;
        }
        lastRecentCoversSig = currentSig;
        // Captured before the list is replaced: a viewer on live stays on live, while a viewer
        // browsing history keeps the same index number, which may now point at a different track
        // if the list shifted.
        boolean wasLive = pandoraCoverIndex == 0;
        pandoraCoverItems.clear();
        pandoraCoverItems.addAll(decksList);

        if (wasLive || pandoraCoverIndex >= pandoraCoverItems.size()) {
            pandoraCoverIndex = 0;
        }
        renderPandoraHeroCoverState();
    }

    /**
     * Returns the cover track currently shown; index 0 is the live track, higher indexes are older
     * tracks. Falls back to the live profile track when no cover is available.
     */
    private StationApiRepository.TrackSnapshot getActivePandoraCoverTrack() {
        // The bounds check guards against an index left over from a longer deck.
        if (!pandoraCoverItems.isEmpty()
                && pandoraCoverIndex >= 0
                && pandoraCoverIndex < pandoraCoverItems.size()) {
            return pandoraCoverItems.get(pandoraCoverIndex);
        }
        return currentLiveProfileTrack;
    }

    /** Swipe delta: -1 = newer (toward index 0), +1 = older (toward end of deck). */
    private void stepPandoraCover(int deltaIndex) {
        // Zero or one item leaves nothing to browse. Clamping makes an edge swipe a no-op: with 5
        // items at index 4, a +1 step clamps back to 4 and returns without re-rendering.
        if (pandoraCoverItems.size() <= 1) return;
        int next = pandoraCoverIndex + deltaIndex;
        next = Math.max(0, Math.min(pandoraCoverItems.size() - 1, next));
        if (next == pandoraCoverIndex) return;
        pandoraCoverIndex = next;
        renderPandoraHeroCoverState();
    }

    private void renderPandoraHeroCoverState() {
        if (pandoraCoverNavRow == null || pandoraCoverStatusView == null || pandoraBackLiveBtn == null) return;

        // Ad mode or a deck of one hides navigation; in ad mode the story cards are given blank
        // fields flagged as ad and live.
        if (isAdModeActive || pandoraCoverItems.size() <= 1) {
            pandoraCoverNavRow.setVisibility(View.GONE);
            pandoraBackLiveBtn.setVisibility(View.GONE);
            if (isAdModeActive && storyCardsController != null) {
                storyCardsController.updateForTrack("", "", "", "", true, true);
            }
            return;
        }

        pandoraCoverNavRow.setVisibility(View.VISIBLE);
        // Re-clamped because the deck may have shrunk since the index was last set.
        pandoraCoverIndex = Math.max(0, Math.min(pandoraCoverItems.size() - 1, pandoraCoverIndex));
        StationApiRepository.TrackSnapshot track = pandoraCoverItems.get(pandoraCoverIndex);

        // Prev moves to older tracks and is dimmed at the end of the deck; next moves toward live
        // and is dimmed at index 0.
        pandoraCoverPrevBtn.setAlpha(pandoraCoverIndex + 1 < pandoraCoverItems.size() ? 1f : 0.3f);
        pandoraCoverNextBtn.setAlpha(pandoraCoverIndex > 0 ? 1f : 0.3f);

        if (pandoraCoverIndex == 0) {
            // The count is the number of past tracks; a deck of 6 shows "(5)".
            pandoraCoverStatusView.setText(AppLang.t(this, "● EN VIVO · Desliza ← → (" + (pandoraCoverItems.size() - 1) + ")", "● LIVE · Swipe ← → (" + (pandoraCoverItems.size() - 1) + ")"));
            pandoraCoverStatusView.setTextColor(COLOR_MUTED);
            pandoraBackLiveBtn.setVisibility(View.GONE);
        } else {
            // Shows the distance from live, for example "#2 · Artist — Title" two tracks back.
            pandoraCoverStatusView.setText("#" + pandoraCoverIndex + " · " + track.artist + " — " + track.title);
            pandoraCoverStatusView.setTextColor(COLOR_AMBER);
            pandoraBackLiveBtn.setText(AppLang.t(this, "● Volver a En Vivo", "● Back to Live"));
            pandoraBackLiveBtn.setVisibility(View.VISIBLE);
        }
        // A track without art leaves the previous image in place rather than clearing it.
        if (track.albumArtUrl != null && !track.albumArtUrl.isEmpty()) {
            updateArtworkIfChanged(track.albumArtUrl);
        }
        if (storyCardsController != null) {
            storyCardsController.updateForTrack(
                    track.artist, track.title, track.album, track.subcategory, isAdModeActive || track.live365AdBreak, pandoraCoverIndex == 0);
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    // Monetization & House Ads
    // ═════════════════════════════════════════════════════════════════════

    private List<MonetizationRepository.SponsorItem> buildHouseAdPool() {
        // Server sponsors, when present, replace the four built-in entries; the two in-app entries
        // are always appended, so the pool has at least two items and the modulo rotation never
        // divides by zero.
        List<MonetizationRepository.SponsorItem> ads = new ArrayList<>();
        if (cachedMonetization != null && cachedMonetization.sponsors != null && !cachedMonetization.sponsors.isEmpty()) {
            ads.addAll(cachedMonetization.sponsors);
        } else {
            ads.add(new MonetizationRepository.SponsorItem("mixteca-tax", "Sunrise Business Center · Taxes & Bookkeeping", "PATROCINADOR OFICIAL", "Impuestos IRS, Bookkeeping, ITIN, W-2, 1099 y LLCs en Katy, TX", "Operamos como Sunrise Business Center en Katy, TX. Visita SunriseBusinessCenter.example o SunriseTax.example.", "Agendar Cita ->", "https://sunrisebusinesscenter.example", 0));
            ads.add(new MonetizationRepository.SponsorItem("texas-aca", "Texas ACA Health Insurance", "SEGUROS DE SALUD TX", "Planes Obamacare (ACA) y Medicare con subsidio federal", "Ingresa tu código postal (ZIP) e inicia tu inscripción directa en HealthSherpa.", "Cotizar con mi ZIP ->", "https://www.healthsherpa.com/marketplace/zip_code?_agent_id=AGENT_ID_PLACEHOLDER&ljs=es-MX", 0));
            ads.add(new MonetizationRepository.SponsorItem("american-fax", "FaxPoint.example Cloud Fax", "CLOUD FAX IRS & LEGAL", "Envía y recibe faxes directo al IRS desde tu celular", "Sin máquina de fax · Confirmación PDF instantánea en todo EE.UU.", "Enviar Fax Ahora ->", "https://faxpoint.example", 0));
            ads.add(new MonetizationRepository.SponsorItem("katy-ron", "Sunrise Remote Online Notary", "NOTARÍA REMOTA TEXAS", "Notario Público de Texas 100% en línea, válido en todo EE.UU.", "Firma poderes y documentos legales desde EE.UU., México o el extranjero.", "Notarizar en Línea ->", "https://sunrisetax.example/notary", 0));
        }
        ads.add(new MonetizationRepository.SponsorItem("house-revista", "Revista RockSemanal.example", "REVISTA SEMANAL", "Edición semanal de conciertos, entrevistas y el chisme del rock", "Lee todos los artículos de la semana directo aquí en la app.", "Leer Revista ->", "vivarock://tab/magazine", 0));
        ads.add(new MonetizationRepository.SponsorItem("house-advertise", "Anúnciate en Radio Estelar", "ESPACIO PUBLICITARIO", "Escucha tu negocio 24/7 en Houston, Katy, Alexa y Apps móviles", "Spots producidos en español + tarjeta fija en la app desde $49.", "Ver Paquetes ->", "vivarock://tab/advertise", 0));
        return ads;
    }

    private MonetizationRepository.SponsorItem selectHouseAdForSpot(String mappedSpotKey) {
        String spotKey = mappedSpotKey == null ? "" : mappedSpotKey.trim();
        // Repeated calls for the same spot return the same ad and do not advance the rotation.
        if (currentHouseAd != null && spotKey.equals(lastHouseAdKey)) {
            return currentHouseAd;
        }
        lastHouseAdKey = spotKey;

        List<MonetizationRepository.SponsorItem> ads = buildHouseAdPool();
        MonetizationRepository.SponsorItem match = null;
        String lowerSpot = spotKey.toLowerCase(Locale.ROOT);

        // Branches are checked in order with substring tests and the first hit wins, so a key
        // containing both "fax" and "tax" maps to the fax sponsor, and any key containing "ron" or
        // "aca" inside a longer word also matches those branches.
        if (lowerSpot.contains("americanfax") || lowerSpot.contains("fax")) {
            match = findSponsorByKeyword(ads, "americanfax", "fax");
        } else if (lowerSpot.contains("notar") || lowerSpot.contains("ron")) {
            match = findSponsorByKeyword(ads, "notar", "ron");
        } else if (lowerSpot.contains("aca") || lowerSpot.contains("obamacare") || lowerSpot.contains("salud") || lowerSpot.contains("health")) {
            match = findSponsorByKeyword(ads, "aca", "health", "salud");
        } else if (lowerSpot.contains("mixteca") || lowerSpot.contains("tax") || lowerSpot.contains("impuesto")) {
            match = findSponsorByKeyword(ads, "mixteca", "tax");
        } else if (lowerSpot.contains("revista") || lowerSpot.contains("magazine") || lowerSpot.contains("rockenespanol")) {
            match = findSponsorByKeyword(ads, "revista", "rockenespanol");
        } else if (lowerSpot.contains("anunci") || lowerSpot.contains("patrocin")) {
            match = findSponsorByKeyword(ads, "anunci", "advertise");
        }

        // With no keyword match the pool is cycled: with 6 ads and index 5, ad 5 is shown and the
        // index wraps to 0.
        if (match != null) {
            currentHouseAd = match;
        } else {
            currentHouseAd = ads.get(houseAdRotationIndex % ads.size());
            houseAdRotationIndex = (houseAdRotationIndex + 1) % ads.size();
        }
        return currentHouseAd;
    }

    private MonetizationRepository.SponsorItem findSponsorByKeyword(List<MonetizationRepository.SponsorItem> ads, String... keywords) {
        // Returns the first ad in pool order whose id, name, headline or URL contains any keyword,
        // lower-cased; pool order settles ties between sponsors.
        for (MonetizationRepository.SponsorItem ad : ads) {
            String searchable = (ad.id + " " + ad.name + " " + ad.headline + " " + ad.url).toLowerCase(Locale.ROOT);
            for (String kw : keywords) {
                if (searchable.contains(kw)) {
                    return ad;
                }
            }
        }
        return null;
    }

    private void bindHouseAdCard(MonetizationRepository.SponsorItem ad) {
        // headline, copy and cta are read with isEmpty, so they must be non-null; empty headline
        // or copy hides its view, and an empty cta gets a default label.
        if (ad == null) return;

        String badge = ad.badge != null && !ad.badge.isEmpty() ? ad.badge : "PATROCINADOR OFICIAL";
        houseAdBadgeView.setText("ANUNCIO · " + badge);
        houseAdNameView.setText(ad.name);
        houseAdHeadlineView.setText(ad.headline);
        houseAdHeadlineView.setVisibility(ad.headline.isEmpty() ? View.GONE : View.VISIBLE);

        houseAdCopyView.setText(ad.copy);
        houseAdCopyView.setVisibility(ad.copy.isEmpty() ? View.GONE : View.VISIBLE);

        houseAdCtaBtn.setText(ad.cta.isEmpty() ? "Visitar ->" : ad.cta);
    }

    private void onHouseAdClicked() {
        // With no ad chosen, the click falls back to tab 3.
        if (currentHouseAd == null) {
            selectTab(3);
            return;
        }
        String targetUrl = currentHouseAd.url == null ? "" : currentHouseAd.url.trim();
        // In-app scheme URLs switch tabs instead of leaving the app, so these entries return
        // before click tracking.
        if ("vivarock://tab/magazine".equalsIgnoreCase(targetUrl)) {
            selectTab(1);
            return;
        }
        if ("vivarock://tab/advertise".equalsIgnoreCase(targetUrl)) {
            selectTab(3);
            return;
        }
        // Clicks are reported only for ads with a non-empty id that does not start with "house-";
        // the built-in fallback sponsors are still reported.
        if (!currentHouseAd.id.isEmpty() && !currentHouseAd.id.startsWith("house-")) {
            monetizationRepo.trackSponsorClickAsync(currentHouseAd.id);
        }
        openExternalUrl(targetUrl);
    }

    // ═════════════════════════════════════════════════════════════════════
    // UI Refresher
    // ═════════════════════════════════════════════════════════════════════

    private void updateSmoothProgressUi() {
        // Durations of 3 seconds or less are treated as unknown, so the bar is left as is; the
        // hidden block is also skipped.
        if (trackedDurationSec <= 3d) return;
        if (progressBlock.getVisibility() != View.VISIBLE) return;

        long now = System.currentTimeMillis();
        // Extrapolates from the snapshot: elapsed 100 at the last update, duration 240 and 2.5 s
        // of wall time gives elapsed 102.5 and remaining 137.5.
        double deltaSec = (now - trackedElapsedUpdatedAtMs) / 1000d;
        double elapsed = Math.min(trackedDurationSec, Math.max(0d, trackedElapsedSec + deltaSec));
        double remaining = Math.max(0d, trackedDurationSec - elapsed);

        if (playbackService != null && playbackService.isPlaying()) {
            // A non-negative ETA to the next queued metadata change is the time left in what the
            // listener actually hears, so it overrides the estimate.
            long livePendingEtaMs = playbackService.getNextPendingTransitionEtaMs();
            if (livePendingEtaMs >= 0) {
                double liveRemainingSec = livePendingEtaMs / 1000d;
                // During ads the length is unknown, so it is stretched to elapsed plus ETA, at
                // least 5 s: elapsed 30 with a 15000 ms ETA gives duration 45 and remaining 15.
                if (isAdModeActive) {
                    trackedDurationSec = Math.max(5d, elapsed + liveRemainingSec);
                    remaining = liveRemainingSec;
                    elapsed = Math.max(0d, trackedDurationSec - remaining);
                } else if (liveRemainingSec <= trackedDurationSec) {
                    remaining = liveRemainingSec;
                    elapsed = Math.max(0d, trackedDurationSec - remaining);
                }
                // Rebases the snapshot to now so the next tick extrapolates from the corrected
                // value.
                trackedElapsedSec = elapsed;
                trackedElapsedUpdatedAtMs = now;
            }
        }

        // The bar runs on a 0 to 1000 scale; 102.5 of 240 seconds gives 427.
        int progress = (int) Math.round((elapsed / Math.max(1d, trackedDurationSec)) * 1000d);
        trackProgressBar.setProgress(Math.max(0, Math.min(1000, progress)));
        trackTimeElapsedView.setText(StationApiRepository.formatDuration(elapsed));
        trackTimeRemainingView.setText("-" + StationApiRepository.formatDuration(remaining));
        // Story cards follow playback time only on the live cover outside ads, because a browsed
        // past track is not playing.
        if (!isAdModeActive && pandoraCoverIndex == 0 && storyCardsController != null) {
            storyCardsController.updateElapsedSec(elapsed);
        }
    }

    private void updateArtworkIfChanged(String artworkUrl) {
        String safeUrl = artworkUrl == null ? "" : artworkUrl.trim();
        // The URL is recorded before loading, so a failed load is not retried until a different
        // URL arrives; an empty URL shows the launcher icon immediately.
        if (safeUrl.equals(currentArtworkUrl)) return;
        currentArtworkUrl = safeUrl;
        if (safeUrl.isEmpty()) {
            albumArtView.setImageResource(R.mipmap.ic_launcher);
            return;
        }
        final String expectedUrl = safeUrl;
        stationRepo.loadImageAsync(safeUrl, 512, bitmap -> {
            // A slower earlier load finishing after a newer request is ignored, as is any result
            // after the activity is finishing or destroyed; a null bitmap falls back to the
            // launcher icon.
            if (isDestroyed() || isFinishing() || !expectedUrl.equals(currentArtworkUrl)) return;
            if (bitmap != null) {
                albumArtView.setImageBitmap(bitmap);
            } else {
                albumArtView.setImageResource(R.mipmap.ic_launcher);
            }
        });
    }
}

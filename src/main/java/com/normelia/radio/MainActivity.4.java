/*
 * Drives the live-radio screen's now-playing panel by choosing between stream (ICY) metadata, the
 * station server's now-playing payload and ad-break state to set the title, artist, subtitle,
 * artwork, progress bar and play buttons. Playback changes enter through bindPlaybackUi and server
 * refreshes through refreshServerNowPlaying, and both end in applySynchronizedNowPlaying. That
 * method recomputes the whole panel from the shared fields, taking one of three paths: an ad
 * break, a song or short cut from stream metadata, or the server's current track. Each path
 * rebases the tracked duration and elapsed time, then republishes them to the playback service and
 * cast controller when present.
 */
package com.normelia.radio;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * Parsed once at class load. bindPlaybackUi uses green for playing, amber for connecting,
     * crimson for the idle play button and muted grey for the idle badge.
     */
    private static final int COLOR_BG = Color.parseColor("#0A0A0F");
    private static final int COLOR_CRIMSON = Color.parseColor("#FF1E56");
    private static final int COLOR_AMBER = Color.parseColor("#F59E0B");
    private static final int COLOR_GREEN = Color.parseColor("#10B981");
    private static final int COLOR_TEXT = Color.parseColor("#F8FAFC");
    private static final int COLOR_MUTED = Color.parseColor("#94A3B8");

    private TextView songTitleView;
    private TextView songArtistView;
    private TextView songSubcatView;
    /**
     * Every use null-checks this view, so the screen still updates without the quick-nav button.
     */
    private TextView quickNavPlayBtn;
    private ImageView albumArtView;

    private Button playPauseBtn;
    private TextView liveStatusBadge;

    private LinearLayout progressBlock;
    private LinearLayout houseAdCard;

    private StationApiRepository stationRepo;
    private LiveStoryCardsController storyCardsController;
    private CastDeviceController castController;
    private AdBreakAdMobController adMobController;
    /**
     * Null while no service is bound. Each use here checks it and falls back: start via the PLAY
     * action, an ETA of -1, or a buffer of 0.
     */
    private RadioPlaybackService playbackService;

    /**
     * Set when a start is requested while no service is bound, recording that play was asked for
     * before binding.
     */
    private boolean pendingAutoPlayAfterBind = false;
    /**
     * Raw stream title that the progress clock was last anchored to; any different raw title
     * resets the anchor to the current time.
     */
    private String lastAnchoredIcyRawTitle = "";
    /**
     * Wall-clock ms when the anchored raw title was first seen. 0 means no anchor yet, which
     * forces the ad and cut paths to set one.
     */
    private long activeIcyTransitionAtMs = 0;
    /**
     * Progress-bar duration in seconds. Values of 3s or less are published to the service as 0,
     * meaning unknown.
     */
    private double trackedDurationSec = 0.0;
    private double trackedElapsedSec = 0.0;
    /**
     * trackedElapsedSec is valid as of this wall-clock ms; each place here that writes the elapsed
     * value stamps this before updateSmoothProgressUi runs.
     */
    private long trackedElapsedUpdatedAtMs = 0L;

    /**
     * Stays null until the first successful fetch; onError leaves it untouched, so the previous
     * payload keeps being used.
     */
    private StationApiRepository.NowPlayingPayload latestServerNowPlaying;
    /**
     * When null, applySynchronizedNowPlaying skips both stream paths and shows server data
     * instead.
     */
    private IcyLiveStreamEngine.IcyMetadata activeIcyMetadata;
    private boolean isAdModeActive = false;
    private boolean lastIsPlayingState = false;
    private boolean lastIsConnectingState = false;
    /**
     * Artwork and story cards are only refreshed while this index is 0.
     */
    private int pandoraCoverIndex = 0;

    /**
     * Playing takes precedence over connecting when styling the badge and buttons. The states are
     * recorded first, and applySynchronizedNowPlaying runs last because the service's playing or
     * connecting state decides which path it takes.
     */
    private void bindPlaybackUi(boolean isPlaying, boolean isConnecting, String statusText) {
        lastIsPlayingState = isPlaying;
        lastIsConnectingState = isConnecting;
        liveStatusBadge.setText(statusText);
        if (isPlaying) {
            liveStatusBadge.setTextColor(COLOR_GREEN);
            playPauseBtn.setText(AppLang.t(this, "❚❚  PAUSAR EN VIVO", "❚❚  PAUSE LIVE"));
            if (quickNavPlayBtn != null) {
                quickNavPlayBtn.setText("❚❚");
                quickNavPlayBtn.setBackground(makeRoundedBg(COLOR_GREEN, dp(10), 0, 0));
                quickNavPlayBtn.setTextColor(COLOR_BG);
            }
        } else if (isConnecting) {
            liveStatusBadge.setTextColor(COLOR_AMBER);
            playPauseBtn.setText(AppLang.t(this, "⏳  CONECTANDO...", "⏳  CONNECTING..."));
            if (quickNavPlayBtn != null) {
                quickNavPlayBtn.setText("⏳");
                quickNavPlayBtn.setBackground(makeRoundedBg(COLOR_AMBER, dp(10), 0, 0));
                quickNavPlayBtn.setTextColor(COLOR_BG);
            }
        } else {
            // When idle but casting, the passed statusText is replaced by the casting label in
            // teal.
            if (castController != null && castController.isCasting()) {
                liveStatusBadge.setText("📺 " + AppLang.t(this, "TRANSMITIENDO EN SMART TV", "CASTING TO SMART TV"));
                liveStatusBadge.setTextColor(Color.parseColor("#2DD4BF")); // Teal glow
            } else {
                liveStatusBadge.setTextColor(COLOR_MUTED);
            }
            playPauseBtn.setText(AppLang.t(this, "▶  ESCUCHAR EN VIVO", "▶  LISTEN LIVE"));
            if (quickNavPlayBtn != null) {
                quickNavPlayBtn.setText("▶");
                quickNavPlayBtn.setBackground(makeRoundedBg(COLOR_CRIMSON, dp(10), 0, 0));
                quickNavPlayBtn.setTextColor(COLOR_TEXT);
            }
        }
        applySynchronizedNowPlaying();
    }

    private void refreshServerNowPlaying() {
        stationRepo.fetchNowPlayingAsync(new StationApiRepository.DataCallback<StationApiRepository.NowPlayingPayload>() {
            @Override
            public void onSuccess(StationApiRepository.NowPlayingPayload result) {
                // The callback can arrive after the activity is finishing or destroyed; the result
                // is dropped so no views are touched then.
                if (isDestroyed() || isFinishing()) return;
                latestServerNowPlaying = result;
                // The stored payload is applied before the cover carousel and dedications card are
                // redrawn from the same fetch.
                applySynchronizedNowPlaying();
                renderRecentAlbumCoverCarousel();
                renderDedicationsCard(false);
            }

            @Override
            public void onError(String message) {
                // Keep the ICY metadata fallback active when the server API is unreachable.
            }
        });
    }

    private void maybeRequestNotificationPermission() {
        // Only from API 33 does posting notifications need a runtime grant; older devices skip the
        // request entirely.
        if (Build.VERSION.SDK_INT >= 33) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Any exception from the request is swallowed, so starting playback proceeds
                // whether or not the prompt could be shown.
                try {
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4091);
                } catch (Exception ignored) {
                }
            }
        }
    }

    private void triggerPlaybackStart() {
        // The permission check runs on every start attempt. Both branches send the PLAY action;
        // only the unbound branch also sets pendingAutoPlayAfterBind.
        maybeRequestNotificationPermission();
        if (playbackService != null) {
            RadioPlaybackService.startPlaybackAction(MainActivity.this, "com.normelia.radio.action.PLAY");
        } else {
            pendingAutoPlayAfterBind = true;
            RadioPlaybackService.startPlaybackAction(MainActivity.this, "com.normelia.radio.action.PLAY");
        }
    }

    private void toggleLivePlayback() {
        if (playbackService != null) {
            // Connecting counts as active, so a tap during connection pauses instead of starting a
            // second attempt.
            if (playbackService.isPlaying() || playbackService.isConnecting()) {
                playbackService.pausePlayback();
            } else {
                triggerPlaybackStart();
            }
        } else {
            triggerPlaybackStart();
        }
    }

    private void applySynchronizedNowPlaying() {
        // The stream path needs a service that is playing or connecting plus stream metadata. The
        // server track is then matched by the stream's artist and title and may be null.
        if (playbackService != null && (playbackService.isPlaying() || playbackService.isConnecting()) && activeIcyMetadata != null) {
            StationApiRepository.TrackSnapshot matchedTrack = StationApiRepository.findMatchingServerTrack(
                    latestServerNowPlaying, activeIcyMetadata.artist, activeIcyMetadata.title);

            updateUpNextStrip(matchedTrack);

            // The server flags a break by its explicit flag or by a subcategory containing
            // "commercial" or "sponsor" in any case. Either this or the stream's own flag is
            // enough to enter ad mode.
            boolean serverReportsAdBreak = matchedTrack != null && (
                    matchedTrack.live365AdBreak
                            || matchedTrack.subcategory.toLowerCase(java.util.Locale.ROOT).contains("commercial")
                            || matchedTrack.subcategory.toLowerCase(java.util.Locale.ROOT).contains("sponsor"));
            boolean metadataReportsAdBreak = activeIcyMetadata.isAdBreak;

            if (metadataReportsAdBreak || serverReportsAdBreak) {
                isAdModeActive = true;
                MonetizationRepository.SponsorItem selectedAd = selectHouseAdForSpot(activeIcyMetadata.rawStreamTitle);
                bindHouseAdCard(selectedAd);

                albumArtView.setVisibility(View.GONE);
                renderPandoraHeroCoverState();

                // With an ad controller, it is told about the break and its fill state decides
                // which card shows. Without one, only the house card is shown. The filled ad
                // container and the house card are never both visible.
                if (adMobController != null) {
                    adMobController.onAdBreakEntered(activeIcyMetadata.rawStreamTitle);
                } else {
                    houseAdCard.setVisibility(View.VISIBLE);
                }

                boolean isAdMobFilled = adMobController != null && adMobController.isShowingFilledAd();
                if (adMobController != null) {
                    adMobController.getContainerView().setVisibility(isAdMobFilled ? View.VISIBLE : View.GONE);
                }
                houseAdCard.setVisibility(!isAdMobFilled ? View.VISIBLE : View.GONE);

                songTitleView.setText(activeIcyMetadata.isHouseSpot ? "Patrocinador Oficial · En Vivo" : "Pausa Comercial · En Vivo");
                songArtistView.setText(selectedAd != null ? selectedAd.name : "Onair Live");
                songSubcatView.setText(isAdMobFilled
                        ? "Publicidad · La barra avanza hacia la siguiente canción"
                        : "Anuncio de la casa · La barra avanza hacia la siguiente canción");

                // Ad length: ICY hint first, then the matched server track, then a fixed fallback.
                double cutDurationSec = activeIcyMetadata.adDurationSec;
                // Example: a stream hint of 2.0s with a matched 45s track gives 45s. With no
                // usable hint or match, a house spot gets 30s and any other break 60s.
                if (cutDurationSec <= 3.0 && matchedTrack != null && matchedTrack.durationSec > 3.0) {
                    cutDurationSec = matchedTrack.durationSec;
                }
                if (cutDurationSec <= 3.0) {
                    cutDurationSec = activeIcyMetadata.isHouseSpot ? 30.0 : 60.0;
                }

                trackedDurationSec = cutDurationSec;
                long adNow = System.currentTimeMillis();

                // Re-anchor the progress clock on any new raw title so local
                // elapsed starts from 0 when a cut begins even if the previous
                // title was also an ad.
                if (activeIcyTransitionAtMs == 0 || !activeIcyMetadata.rawStreamTitle.equals(lastAnchoredIcyRawTitle)) {
                    activeIcyTransitionAtMs = adNow;
                    lastAnchoredIcyRawTitle = activeIcyMetadata.rawStreamTitle;
                }
                double elapsedInCutSec = Math.max(0.0, (adNow - activeIcyTransitionAtMs) / 1000.0);

                // -1 means no pending title transition is known.
                long nextMetaEtaMs = playbackService != null ? playbackService.getNextPendingTransitionEtaMs() : -1L;
                if (nextMetaEtaMs >= 0) {
                    double etaSec = nextMetaEtaMs / 1000.0;
                    // Example: a 60s cut with the next title due in 20s, not joined mid-stream,
                    // gives 40s elapsed and keeps the 60s duration.
                    if (!activeIcyMetadata.isMidStreamTransition && cutDurationSec > etaSec) {
                        // Elapsed is what the cut has played before the next title lands.
                        trackedElapsedSec = Math.max(0.0, cutDurationSec - etaSec);
                    } else {
                        // Duration = time already in this cut plus time until the
                        // next title, with a 5s floor.
                        trackedDurationSec = Math.max(5.0, etaSec + elapsedInCutSec);
                        // Example: 8s into the cut with the next title due in 3s gives a duration
                        // of max(5, 11) = 11s and 8s elapsed.
                        trackedElapsedSec = Math.min(trackedDurationSec, elapsedInCutSec);
                    }
                } else {
                    // Without an ETA the bar counts up from the anchor, capped at the chosen
                    // duration.
                    trackedElapsedSec = Math.min(trackedDurationSec, elapsedInCutSec);
                }

                trackedElapsedUpdatedAtMs = adNow;
                progressBlock.setVisibility(View.VISIBLE);
                updateSmoothProgressUi();

                // The ad path publishes with an empty artwork URL and returns, so the song path
                // below never overwrites ad mode in the same call.
                if (playbackService != null) {
                    playbackService.updatePublishedMetadata(
                            activeIcyMetadata.isHouseSpot ? "Patrocinador Oficial · En Vivo" : "Pausa Comercial · En Vivo",
                            selectedAd != null ? selectedAd.name : "Onair Live",
                            "onair.example · musicnet.example",
                            "",
                            Math.round(trackedDurationSec * 1000.0),
                            Math.round(trackedElapsedSec * 1000.0)
                    );
                }
                return;
            }

            // Leaving ad mode: the ad controller is told the song resumed, the house card is
            // hidden and the album art restored.
            isAdModeActive = false;
            if (adMobController != null) {
                adMobController.onSongResumed();
            }
            houseAdCard.setVisibility(View.GONE);
            albumArtView.setVisibility(View.VISIBLE);
            renderPandoraHeroCoverState();
            songTitleView.setText(activeIcyMetadata.title);
            songArtistView.setText(activeIcyMetadata.artist);
            // While the cover index is not 0, story cards and artwork are left alone so the other
            // cover stays on screen.
            if (storyCardsController != null && pandoraCoverIndex == 0) {
                storyCardsController.updateForTrack(activeIcyMetadata.artist, activeIcyMetadata.title,
                        matchedTrack != null ? matchedTrack.album : "",
                        matchedTrack != null ? matchedTrack.subcategory : "",
                        false, true);
            }
            // Stream artwork wins over the matched server track's; the URL stays empty if neither
            // has one.
            String artworkUrl = "";
            if (!activeIcyMetadata.artworkUrl.isEmpty()) {
                artworkUrl = activeIcyMetadata.artworkUrl;
            } else if (matchedTrack != null) {
                artworkUrl = matchedTrack.albumArtUrl;
            }
            if (pandoraCoverIndex == 0) {
                updateArtworkIfChanged(artworkUrl);
            }

            if (matchedTrack != null) {
                songSubcatView.setText(matchedTrack.subcategory.isEmpty() ? "En Vivo 24/7" : matchedTrack.subcategory);
                // Durations of 3s or less count as unknown and hide the bar.
                if (matchedTrack.durationSec > 3.0) {
                    trackedDurationSec = matchedTrack.durationSec;
                    long songNow = System.currentTimeMillis();
                    long nextMetaEtaMs = playbackService != null ? playbackService.getNextPendingTransitionEtaMs() : -1L;
                    // Example: a 200s song with the next title due in 50s has played 150s. If the
                    // ETA exceeds the duration, the other estimates are used.
                    if (nextMetaEtaMs >= 0 && matchedTrack.durationSec > nextMetaEtaMs / 1000.0) {
                        // The next title is due in etaSec, so the song has played the rest.
                        trackedElapsedSec = Math.max(0.0, matchedTrack.durationSec - nextMetaEtaMs / 1000.0);
                        trackedElapsedUpdatedAtMs = songNow;
                        progressBlock.setVisibility(View.VISIBLE);
                        updateSmoothProgressUi();
                    } else if (activeIcyMetadata.isMidStreamTransition && activeIcyTransitionAtMs > 0
                            && activeIcyMetadata.rawStreamTitle.equals(lastAnchoredIcyRawTitle)) {
                        // The song was joined mid-stream under an existing anchor for the same
                        // title, so elapsed counts from that anchor, capped at the duration.
                        double sinceTransitionSec = Math.max(0.0, (songNow - activeIcyTransitionAtMs) / 1000.0);
                        trackedElapsedSec = Math.min(matchedTrack.durationSec, sinceTransitionSec);
                        trackedElapsedUpdatedAtMs = songNow;
                        progressBlock.setVisibility(View.VISIBLE);
                        updateSmoothProgressUi();
                    } else {
                        // Listener hears the stream late by the server lag plus the local buffer.
                        int lagSec = latestServerNowPlaying != null ? Math.max(0, latestServerNowPlaying.live365LagSec) : 0;
                        double listenerDelaySec = lagSec
                                + (playbackService != null ? playbackService.getBufferedAheadMs() / 1000.0 : 0.0);
                        double estimatedElapsedSec;
                        // Identity comparison: the matched track is not the server's current one,
                        // so the listener still hears an older track. Example: lag 10s plus buffer
                        // 4s gives 14s; the server's current track at 5s leaves 9s, so a 200s song
                        // shows 191s.
                        if (latestServerNowPlaying != null && latestServerNowPlaying.nowPlaying != null
                                && matchedTrack != latestServerNowPlaying.nowPlaying) {
                            double remainingDelaySec = Math.max(0.0,
                                    listenerDelaySec - Math.max(0.0, latestServerNowPlaying.nowPlaying.elapsedSec));
                            estimatedElapsedSec = Math.max(0.0, matchedTrack.durationSec - remainingDelaySec);
                        } else {
                            // Example: the matched track is the server's current one at 30s with a
                            // 14s delay, so 16s has been heard.
                            estimatedElapsedSec = Math.max(0.0, matchedTrack.elapsedSec - listenerDelaySec);
                        }
                        // An estimate past the duration hides the bar instead of showing it full.
                        if (estimatedElapsedSec <= matchedTrack.durationSec) {
                            trackedElapsedSec = estimatedElapsedSec;
                            trackedElapsedUpdatedAtMs = songNow;
                            progressBlock.setVisibility(View.VISIBLE);
                            updateSmoothProgressUi();
                        } else {
                            progressBlock.setVisibility(View.GONE);
                        }
                    }
                } else {
                    progressBlock.setVisibility(View.GONE);
                }
            } else {
                // With no server match the title is treated as a short cut: the kind defaults to
                // sweeper, and the duration is the stream hint above 2s or else 20s.
                String assetKind = activeIcyMetadata.assetKind != null ? activeIcyMetadata.assetKind : "sweeper";
                double cutDurationSec = activeIcyMetadata.adDurationSec > 2.0 ? activeIcyMetadata.adDurationSec : 20.0;
                // A non-song server item with a known duration above 2s overrides that length.
                if (latestServerNowPlaying != null && latestServerNowPlaying.nowPlaying != null
                        && latestServerNowPlaying.nowPlaying.durationSec > 2.0
                        && !"song".equals(latestServerNowPlaying.nowPlaying.assetKind)) {
                    cutDurationSec = latestServerNowPlaying.nowPlaying.durationSec;
                }
                // The mystery flag is checked first, then teaser; anything else is labelled as a
                // sweeper.
                songSubcatView.setText(activeIcyMetadata.isKasemMystery
                        ? AppLang.t(this,
                        "🎙️ Historia del Rock en Vivo · ¿Adivinas la rola?",
                        "🎙️ Live Rock Backstory · Guess What's Next!")
                        : "teaser".equals(assetKind)
                        ? AppLang.t(this, "🔥 Avance / Teaser en Vivo", "🔥 Show Teaser On Air")
                        : AppLang.t(this, "⚡ Corte / Sweeper en Vivo", "⚡ Station ID / Sweeper On Air"));
                long cutNow = System.currentTimeMillis();
                if (activeIcyTransitionAtMs == 0 || !activeIcyMetadata.rawStreamTitle.equals(lastAnchoredIcyRawTitle)) {
                    activeIcyTransitionAtMs = cutNow;
                    lastAnchoredIcyRawTitle = activeIcyMetadata.rawStreamTitle;
                }
                double elapsedInCutSec = Math.max(0.0, (cutNow - activeIcyTransitionAtMs) / 1000.0);
                long nextMetaEtaMs = playbackService != null ? playbackService.getNextPendingTransitionEtaMs() : -1L;
                if (nextMetaEtaMs >= 0) {
                    // Example: 2s into the cut with the next title due in 6s gives max(4, 8) = 8s
                    // duration and 2s elapsed.
                    trackedDurationSec = Math.max(4.0, nextMetaEtaMs / 1000.0 + elapsedInCutSec);
                    trackedElapsedSec = Math.min(trackedDurationSec, elapsedInCutSec);
                } else {
                    trackedDurationSec = cutDurationSec;
                    trackedElapsedSec = Math.min(cutDurationSec, elapsedInCutSec);
                }
                trackedElapsedUpdatedAtMs = cutNow;
                progressBlock.setVisibility(View.VISIBLE);
                updateSmoothProgressUi();
            }

            // The matched album is used only when non-empty; otherwise a default line is shown.
            String albumLine = matchedTrack != null && !matchedTrack.album.isEmpty()
                    ? matchedTrack.album + " · musicnet.example"
                    : "onair.example · musicnet.example";
            if (playbackService != null) {
                // Durations of 3s or less publish 0 for both duration and position.
                long durationMs = trackedDurationSec > 3.0 ? Math.round(trackedDurationSec * 1000.0) : 0L;
                long positionMs = trackedDurationSec > 3.0 ? Math.round(trackedElapsedSec * 1000.0) : 0L;
                playbackService.updatePublishedMetadata(activeIcyMetadata.title, activeIcyMetadata.artist,
                        albumLine, artworkUrl, durationMs, positionMs);
            }
            if (castController != null) {
                castController.updateNowPlaying(activeIcyMetadata.title, activeIcyMetadata.artist, albumLine, artworkUrl);
            }
            return;
        }

        // Reached when nothing is playing or connecting, or no stream metadata exists: leaves ad
        // mode and shows the server's current track. Without server data the labels and progress
        // keep their last values.
        isAdModeActive = false;
        if (adMobController != null) {
            adMobController.onSongResumed();
        }
        houseAdCard.setVisibility(View.GONE);
        albumArtView.setVisibility(View.VISIBLE);
        renderPandoraHeroCoverState();

        // No stream title exists to match, so no track is passed.
        updateUpNextStrip(null);

        if (latestServerNowPlaying != null && latestServerNowPlaying.nowPlaying != null) {
            StationApiRepository.TrackSnapshot current = latestServerNowPlaying.nowPlaying;
            songTitleView.setText(current.title);
            songArtistView.setText(current.artist);
            if (storyCardsController != null && pandoraCoverIndex == 0) {
                storyCardsController.updateForTrack(current.artist, current.title, current.album, current.subcategory, current.live365AdBreak, true);
            }
            songSubcatView.setText(current.subcategory.isEmpty() ? "En Vivo · Toca Play para escuchar" : current.subcategory);
            if (pandoraCoverIndex == 0) {
                updateArtworkIfChanged(current.albumArtUrl);
            }

            // Sync to Google Cast Smart TV!
            if (castController != null && !current.live365AdBreak) {
                String dynamicSpotifyUrl = current.album != null && !current.album.isEmpty()
                        ? current.album + " · musicnet.example"
                        : "onair.example · musicnet.example";
                castController.updateNowPlaying(current.title, current.artist, dynamicSpotifyUrl, current.albumArtUrl);
            }

            // Example: a 180s track reporting -3s elapsed shows 0s, and one reporting 200s shows
            // 180s. Durations of 2s or less hide the bar and zero the tracked duration.
            if (current.durationSec > 2.0) {
                trackedDurationSec = current.durationSec;
                double safeElapsedSec = Math.min(current.durationSec, Math.max(0.0, current.elapsedSec));
                trackedElapsedSec = safeElapsedSec;
                trackedElapsedUpdatedAtMs = System.currentTimeMillis();
                progressBlock.setVisibility(View.VISIBLE);
                updateSmoothProgressUi();
            } else {
                progressBlock.setVisibility(View.GONE);
                trackedDurationSec = 0.0;
            }
            return;
        }
    }

}

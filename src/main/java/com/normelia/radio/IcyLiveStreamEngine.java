/*
 * Plays a live internet audio stream through Android's MediaPlayer by pointing the player at a
 * loopback HTTP proxy. The proxy fetches the upstream with ICY metadata requested, strips the
 * metadata blocks out of the audio, and counts the clean bytes it forwards. Each new title is
 * parsed into an IcyMetadata and queued with a target time derived from its byte offset and the
 * bitrate; a 250 ms main-thread poller and the prepared callback release queued titles once the
 * player's position reaches that time. Each connection attempt bumps a session counter and each
 * upstream served bumps a stream id, so stale callbacks, worker loops, queued titles and spectrum
 * frames are ignored or dropped. A watchdog, player callbacks, audio focus and network callbacks
 * all lead to one backoff reconnect path that switches between the primary and fallback streams.
 */
package com.normelia.radio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * IcyLiveStreamEngine - byte-aligned ICY synchronization proxy.
 * Streams live audio through a local loopback proxy that strips ICY metadata and
 * releases each title when the speaker reaches its byte position.
 */
public final class IcyLiveStreamEngine {

    /**
     * Callbacks to the host; onPlaybackStateChanged and onNetworkStateChanged are posted to the
     * main handler, while onIcyMetadataSynced is called from drainDueIcyEvents.
     */
    public interface Listener {
        void onIcyMetadataSynced(IcyMetadata metadata);
        void onPlaybackStateChanged(boolean isPlaying, boolean isConnecting, String statusText);
        void onNetworkStateChanged(boolean hasConnection);
    }

    /**
     * Immutable description of one released title: parseIcyMetadata fills it with display artist
     * and title, ad or promo flags, a nominal duration in seconds and an assetKind tag.
     */
    public static final class IcyMetadata {
        public final String rawStreamTitle;
        public final String artist;
        public final String title;
        public final String artworkUrl;
        public final boolean isAdBreak;
        public final boolean isHouseSpot;
        public final double adDurationSec;
        public final boolean isMidStreamTransition;
        public final String assetKind;
        public final boolean isKasemMystery;

        public IcyMetadata(String rawStreamTitle, String artist, String title, String artworkUrl, boolean isAdBreak,
                           boolean isHouseSpot, double adDurationSec, boolean isMidStreamTransition) {
            // Derives assetKind from the flags: "sponsor" when isHouseSpot, otherwise "commercial"
            // when isAdBreak, otherwise "song"; isKasemMystery is always false here.
            this(rawStreamTitle, artist, title, artworkUrl, isAdBreak, isHouseSpot, adDurationSec,
                    isMidStreamTransition, isHouseSpot ? "sponsor" : (isAdBreak ? "commercial" : "song"), false);
        }

        public IcyMetadata(String rawStreamTitle, String artist, String title, String artworkUrl, boolean isAdBreak,
                           boolean isHouseSpot, double adDurationSec, boolean isMidStreamTransition,
                           String assetKind, boolean isKasemMystery) {
            this.rawStreamTitle = rawStreamTitle;
            this.artist = artist;
            this.title = title;
            this.artworkUrl = artworkUrl;
            this.isAdBreak = isAdBreak;
            this.isHouseSpot = isHouseSpot;
            this.adDurationSec = adDurationSec;
            this.isMidStreamTransition = isMidStreamTransition;
            // A null assetKind becomes "song", so readers never get null from this field.
            this.assetKind = assetKind == null ? "song" : assetKind;
            this.isKasemMystery = isKasemMystery;
        }
    }

    private static final String TAG = "VivaRockICY";

    /** Primary live stream. */
    public static final String PRIMARY_STREAM_URL = "https://streaming.live365.com/a21096";
    /** Fallback live stream. */
    public static final String FALLBACK_STREAM_URL = "https://onair-station.example/stream";

    /**
     * Captures the digits after ADBREAK_; parseIcyMetadata reads them as milliseconds, so
     * "ADBREAK_90000" means 90 seconds.
     */
    private static final Pattern ADBREAK_DURATION_PATTERN = Pattern.compile("ADBREAK_(\\d+)");

    private final Context appContext;
    private final Listener listener;
    /**
     * All reconnects, polling, watchdog ticks and listener state callbacks are serialized through
     * this main-looper handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AudioManager audioManager;
    private final ConnectivityManager connectivityManager;

    // Session & sync tracking
    private final AtomicInteger sessionCounter = new AtomicInteger(0);
    /**
     * Tags every queued title and spectrum frame; readers accept only entries whose id equals the
     * current value, and a proxy loop exits as soon as a newer upstream bumps it.
     */
    private final AtomicInteger activeGetStreamId = new AtomicInteger(0); // Incremented for each upstream stream served to the player
    /**
     * Reset to zero for each upstream; divided by the bytes-per-second rate it gives how many
     * milliseconds of audio have been handed to the player, which getBufferedAheadMs compares with
     * the speaker position.
     */
    private final AtomicLong activeStreamBytesSent = new AtomicLong(0);   // Total clean audio bytes sent to MediaPlayer pipe
    /**
     * Entries arrive in byte order, and draining stops at the first entry not yet due, so later
     * titles always wait behind earlier ones.
     */
    private final Queue<PendingIcyEvent> pendingIcyQueue = new ConcurrentLinkedQueue<>(); // Byte-aligned delayed metadata queue
    /**
     * Runs the warm-up HEAD, the upstream prefetch and one handler per loopback client; release()
     * shuts it down.
     */
    private final ExecutorService proxyWorkerPool = Executors.newCachedThreadPool();     // Client execution workers

    // Playback Control State
    private volatile boolean userWantsPlay = false;
    /**
     * Set by stopPlayback; together with userWantsPlay it gates every start and reconnect path.
     */
    private volatile boolean manualPause = false;
    private volatile boolean isPlaying = false;
    private volatile boolean isConnecting = false;
    private volatile boolean isBuffering = false;
    private volatile boolean isOnline = true;
    private volatile float volume = 0.88f;
    /**
     * Wall-clock start of the current connect attempt; the watchdog treats more than 14 s in the
     * connecting state as a stall.
     */
    private volatile long connectStartedAtMs = 0L;
    /**
     * Elapsed-realtime start of the attempt; the prepared listener consumes it once to compute
     * lastStartupMs and then zeroes it so a later prepare does not overwrite the figure.
     */
    private volatile long connectTapElapsedMs = 0L;
    private volatile long lastStartupMs = 0L;
    /**
     * Default 128 kbps, which is 16,000 bytes per second; replaced by the upstream icy-br header
     * when it lies between 32 and 320.
     */
    private volatile int activeBitrateKbps = 128;
    /**
     * Redirect target found by the warm-up HEAD; connectFreshLiveEdge uses it instead of the
     * primary base while it is under 90 s old.
     */
    private volatile String cachedResolvedPrimaryUrl = "";
    private volatile long cachedResolvedPrimaryAtMs = 0L;
    /**
     * Connection opened ahead of the player's request; handleProxyClient takes it and clears the
     * field, so only the first audio request of an attempt can use it.
     */
    private volatile Future<HttpURLConnection> prefetchedUpstreamFuture = null;

    /**
     * Milliseconds from the start of the last connect attempt to the player actually starting.
     */
    public long getLastStartupMs() { return lastStartupMs; }

    public void warmLiveEdgeUrlAsync() {
        // Sends a HEAD to the primary without following redirects; a 301, 302, 307 or 308 whose
        // Location begins with "http" is cached with its timestamp. Any failure is swallowed and
        // leaves the cache unchanged.
        proxyWorkerPool.execute(() -> {
            HttpURLConnection conn = null;
            try {
                URL u = new URL(PRIMARY_STREAM_URL);
                conn = (HttpURLConnection) u.openConnection();
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("HEAD");
                conn.setConnectTimeout(4500);
                conn.setReadTimeout(4500);
                conn.setRequestProperty("User-Agent", AppLang.userAgent());
                int code = conn.getResponseCode();
                if (code == 301 || code == 302 || code == 307 || code == 308) {
                    String loc = conn.getHeaderField("Location");
                    // Only absolute locations are cached here; relative ones are ignored, unlike
                    // openUpstreamFollowingRedirects, which resolves them.
                    if (loc != null && loc.startsWith("http")) {
                        cachedResolvedPrimaryUrl = loc.trim();
                        cachedResolvedPrimaryAtMs = SystemClock.elapsedRealtime();
                        Log.i(TAG, "Spotify-grade pre-warm resolved live edge: " + cachedResolvedPrimaryUrl);
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (conn != null) {
                    try { conn.disconnect(); } catch (Exception ignored) {}
                }
            }
        });
    }
    /**
     * Written by proxy workers and read by getCurrentSpectrumBands; each slot is overwritten in
     * place rather than replaced.
     */
    private final SpectrumFrame[] spectrumRing = new SpectrumFrame[SPECTRUM_RING_SIZE];
    private final AtomicInteger spectrumWriteIdx = new AtomicInteger(0);

    /**
     * With one frame per 2,048 or more bytes, 160 frames span at least 327,680 bytes, about 20.5 s
     * at 16,000 bytes per second.
     */
    private static final int SPECTRUM_RING_SIZE = 160;

    /**
     * One snapshot of 24 levels; the volatile fields let the reading thread see the stamps written
     * by the worker.
     */
    private static final class SpectrumFrame {
        volatile int getStreamId;
        volatile long ptsMs;
        volatile int sessionId;
        final float[] bands = new float[SpectrumAnalyzerView.BAND_COUNT];
    }

    /**
     * Scans all 160 frames, keeps only those tagged with the current session and stream id, and
     * copies the 24 bands of the one whose timestamp is closest to the speaker position. Returns
     * false when not playing, when out holds fewer than 24 values, or when no match lies within
     * 4.5 s.
     */
    public boolean getCurrentSpectrumBands(float[] out) {
        if (out == null || out.length < SpectrumAnalyzerView.BAND_COUNT || !isPlaying) return false;
        int sid = sessionCounter.get();
        int streamId = activeGetStreamId.get();
        // Same timeline as ptsMs, since both count from the first byte of the current upstream.
        long speakerPosMs = getSpeakerPlaybackPositionMs();

        int bestIdx = -1;
        long closestDiff = Long.MAX_VALUE;
        for (int i = 0; i < SPECTRUM_RING_SIZE; i++) {
            SpectrumFrame f = spectrumRing[i];
            if (f.sessionId != sid || f.getStreamId != streamId) continue;
            // Pick the frame closest to the speaker position; accept it within 4.5s
            long diff = Math.abs(f.ptsMs - speakerPosMs);
            if (diff < closestDiff) {
                closestDiff = diff;
                bestIdx = i;
            }
        }
        // Example: speaker at 10,000 ms and nearest frame at 14,600 ms gives a gap of 4,600 ms, so
        // nothing is copied and false is returned.
        if (bestIdx != -1 && closestDiff <= 4500L) {
            System.arraycopy(spectrumRing[bestIdx].bands, 0, out, 0, SpectrumAnalyzerView.BAND_COUNT);
            return true;
        }
        return false;
    }

    private void recordSpectrumSample(int sessionId, int streamId, byte[] audioBuffer, int length, long totalBytesSent, double bytesPerSec) {
        // Derives 24 levels from the chunk just forwarded, treating its bytes as unsigned values
        // without decoding them; chunks under 128 bytes are skipped.
        if (length < 128) return;
        // Timestamp of the end of this chunk: 32,768 bytes sent at 16,000 bytes per second gives
        // 2,048 ms; the rate is floored at 8,000.
        long ptsMs = Math.round(totalBytesSent * 1000.0 / Math.max(8000.0, bytesPerSec));
        // The shared counter wraps modulo the ring size, so the oldest slot is overwritten next.
        int idx = Math.abs(spectrumWriteIdx.getAndIncrement()) % SPECTRUM_RING_SIZE;
        SpectrumFrame f = spectrumRing[idx];
        
        // Per-band level estimated from byte deltas and distance from the 128 midpoint
        int chunk = Math.max(1, length / SpectrumAnalyzerView.BAND_COUNT);
        for (int b = 0; b < SpectrumAnalyzerView.BAND_COUNT; b++) {
            int start = b * chunk;
            int end = Math.min(length, start + chunk);
            long absDelta = 0;
            long absCenter = 0;
            int count = 0;
            int last = audioBuffer[start] & 0xFF;
            for (int pos = start + 1; pos < end; pos++) {
                int cur = audioBuffer[pos] & 0xFF;
                absDelta += Math.abs(cur - last);
                absCenter += Math.abs(cur - 128);
                count++;
                last = cur;
            }
            if (count <= 0) {
                f.bands[b] = 0.08f;
            } else {
                float deltaAvg = absDelta / (float) count;
                float centerAvg = absCenter / (float) count;
                // Weight rises linearly from 0.86 for band 0 to about 1.128 for band 23.
                float tilt = 0.86f + (b / (float) SpectrumAnalyzerView.BAND_COUNT * 0.28f);
                // Mixes the mean step between neighbouring bytes, scaled by 105 and weighted 58
                // percent, with the mean distance from 128, scaled by 82 and weighted 42 percent;
                // averages of 52.5 and 41 give 0.29 + 0.21 = 0.5 before the tilt.
                float refined = ((deltaAvg / 105.0f * 0.58f) + (centerAvg / 82.0f * 0.42f)) * tilt;
                // Clamped to the range 0.06 to 1.0.
                f.bands[b] = Math.max(0.06f, Math.min(1.0f, refined));
            }
        }
        // Timestamp and ids are stamped only after all bands have been filled.
        f.ptsMs = ptsMs;
        f.getStreamId = streamId;
        f.sessionId = sessionId;
    }
    /**
     * Counts reconnects since the last successful start; it picks the backoff tier, appears in
     * status text and is appended to fresh URLs as _r.
     */
    private int reconnectAttempt = 0;

    // Networking & Redundancy Control
    private volatile ServerSocket activeProxyServer;
    /**
     * Closed and interrupted by teardownPlayerAndProxy; the volatile server and thread fields are
     * also touched off the main thread.
     */
    private volatile Thread activeAcceptThread;
    /**
     * Kept so abandonAudioFocus releases the same request that was granted.
     */
    private AudioFocusRequest audioFocusRequest;
    private MediaPlayer mediaPlayer;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Non-null means a reconnect is already scheduled, and scheduleReconnect refuses to queue a
     * second one.
     */
    private Runnable pendingReconnectRunnable;
    private Runnable pendingWatchdogRunnable;
    private Runnable pendingSyncPollRunnable;
    /**
     * Failures counted while on the primary; the second one switches the next attempt to the
     * fallback.
     */
    private int consecutivePrimaryFailures = 0;
    private boolean useFallbackNext = false;
    /**
     * Fallback speaker clock: accumulated playing time plus the running segment since
     * fallbackClockResumedAtMs; a zero resume time means the clock is paused.
     */
    private volatile long fallbackClockAccumMs = 0L;
    private volatile long fallbackClockResumedAtMs = 0L;

    // Metadata tracking cache
    private String lastQueuedRawTitle = "";
    /**
     * False until the first title of the current upstream is queued; lets that title be released
     * immediately when it arrives near the stream start.
     */
    private boolean queuedInitialIcyForSession = false;

    /**
     * A title together with the session, the stream id and the speaker time in milliseconds at
     * which it becomes due.
     */
    private static final class PendingIcyEvent {
        final int sessionId;
        final int getStreamId;
        final long targetAudioPtsMs;
        final IcyMetadata metadata;

        PendingIcyEvent(int sid, int streamId, long pts, IcyMetadata meta) {
            this.sessionId = sid;
            this.getStreamId = streamId;
            this.targetAudioPtsMs = pts;
            this.metadata = meta;
        }
    }

    /**
     * Delay by attempt tier: attempt 0 retries at once, attempt 1 after 400 ms, and attempt 6 or
     * later after 5 s.
     */
    private static final long[] BACKOFF_MS = new long[]{0L, 400L, 1000L, 1800L, 2800L, 4000L, 5000L};
    /**
     * More than 14 s in the connecting state makes the watchdog force a reconnect.
     */
    private static final long CONNECT_STALL_TIMEOUT_MS = 14000L;
    private static final long WATCHDOG_INTERVAL_MS = 4000L;
    private static final long SYNC_POLL_INTERVAL_MS = 250L;

    /**
     * Holds the application context rather than the caller's, pre-fills the spectrum ring, then
     * registers the network monitor and starts the warm-up HEAD right away.
     */
    public IcyLiveStreamEngine(Context context, Listener listener) {
        this.appContext = context.getApplicationContext();
        this.listener = listener;
        this.audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        this.connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every slot is created before any reader or writer can index it, so the ring never holds
        // null.
        for (int i = 0; i < SPECTRUM_RING_SIZE; i++) spectrumRing[i] = new SpectrumFrame();
        registerNetworkMonitor();
        warmLiveEdgeUrlAsync();
    }

    public float getVolume() { return volume; }

    /**
     * Estimates audio delivered but not yet played: bytes sent converted at the current bitrate
     * minus the speaker position. For example 480,000 bytes at 128 kbps is 30,000 ms, and with the
     * speaker at 22,000 ms the result is 8,000 ms; it never goes below zero.
     */
    public long getBufferedAheadMs() {
        double effectiveBytesPerSec = Math.max(8000.0, activeBitrateKbps * 1000.0 / 8.0);
        long shoutcastCaptureMs = Math.round(activeStreamBytesSent.get() * 1000.0 / effectiveBytesPerSec);
        long speakerMs = getSpeakerPlaybackPositionMs();
        return Math.max(0L, shoutcastCaptureMs - speakerMs);
    }

    /**
     * Milliseconds until the head of the queue is due, or -1 when the queue is empty or the head
     * belongs to an older session or stream; only the head is inspected.
     */
    public long getNextPendingTransitionEtaMs() {
        int sid = sessionCounter.get();
        int streamId = activeGetStreamId.get();
        PendingIcyEvent next = pendingIcyQueue.peek();
        if (next != null && next.sessionId == sid && next.getStreamId == streamId) {
            long speakerMs = getSpeakerPlaybackPositionMs();
            return Math.max(0L, next.targetAudioPtsMs - speakerMs);
        }
        return -1L;
    }

    /**
     * Same head check as getNextPendingTransitionEtaMs, returning the metadata without removing
     * it.
     */
    public IcyMetadata getNextPendingMetadata() {
        int sid = sessionCounter.get();
        int streamId = activeGetStreamId.get();
        PendingIcyEvent next = pendingIcyQueue.peek();
        if (next != null && next.sessionId == sid && next.getStreamId == streamId) {
            return next.metadata;
        }
        return null;
    }

    public boolean isPlaying() { return isPlaying; }
    public boolean isConnecting() { return isConnecting; }
    public boolean isUserWantsPlay() { return userWantsPlay; }

    /**
     * Clamps to 0..1, so 1.4 becomes 1.0; errors from a player in a bad state are ignored and the
     * stored value still applies to the next player.
     */
    public void setVolume(float volume) {
        this.volume = Math.max(0f, Math.min(1f, volume));
        if (mediaPlayer != null) {
            try { mediaPlayer.setVolume(this.volume, this.volume); } catch (Exception ignored) {}
        }
    }

    public void togglePlayPause() {
        // While playback is wanted and not paused this becomes a manual pause; otherwise it starts
        // a fresh connection.
        if (userWantsPlay && !manualPause) stopPlayback(true);
        else startPlayback();
    }

    /**
     * Sets the intent flags first because connectFreshLiveEdge returns early unless userWantsPlay
     * is set and manualPause is clear; the watchdog and poller likewise stop themselves when those
     * flags say otherwise.
     */
    public void startPlayback() {
        userWantsPlay = true;
        manualPause = false;
        reconnectAttempt = 0;
        cancelReconnect();
        requestAudioFocus();
        startWatchdog();
        startSyncPoller();
        connectFreshLiveEdge();
    }

    /**
     * Clears the intent, the fallback routing and the title queue; bumping the session makes any
     * running accept loop, proxy loop and player callback of the old attempt stop or ignore their
     * work. Posts the paused status at the end.
     */
    public void stopPlayback(boolean isManualPause) {
        userWantsPlay = false;
        manualPause = isManualPause;
        reconnectAttempt = 0;
        consecutivePrimaryFailures = 0;
        useFallbackNext = false;
        resetIcySyncState();
        sessionCounter.incrementAndGet(); // Cancel any in-progress proxy/accept threads
        if (prefetchedUpstreamFuture != null) {
            discardPrefetch(prefetchedUpstreamFuture);
            prefetchedUpstreamFuture = null;
        }
        cancelReconnect();
        stopWatchdog();
        stopSyncPoller();
        teardownPlayerAndProxy();
        abandonAudioFocus();
        isPlaying = false;
        isConnecting = false;
        isBuffering = false;
        emitPlaybackState("PAUSADO · TOCA PLAY PARA ESCUCHAR EN VIVO");
    }

    /**
     * Stops playback, unregisters the network callback, interrupts pool workers and drops every
     * pending main-thread callback, including the poller, watchdog and any reconnect.
     */
    public void release() {
        stopPlayback(true);
        unregisterNetworkMonitor();
        proxyWorkerPool.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Clears the queue and the byte count and returns the bitrate to 128 kbps until an icy-br
     * header arrives; the fallback clock is stopped and zeroed.
     */
    private void resetIcySyncState() {
        pendingIcyQueue.clear();
        activeStreamBytesSent.set(0L);
        activeBitrateKbps = 128;
        lastQueuedRawTitle = "";
        queuedInitialIcyForSession = false;
        fallbackClockAccumMs = 0L;
        fallbackClockResumedAtMs = 0L;
    }

    private void connectFreshLiveEdge() {
        if (!userWantsPlay || manualPause) return;

        // A new session id invalidates everything tied to the previous attempt before the old
        // player and proxy are torn down.
        final int sessionId = sessionCounter.incrementAndGet();
        resetIcySyncState();
        connectStartedAtMs = System.currentTimeMillis();
        connectTapElapsedMs = SystemClock.elapsedRealtime();
        teardownPlayerAndProxy();

        // Normally the primary, or its cached redirect target while under 90 s old; with
        // useFallbackNext the roles swap, so freshPrimary is the fallback and freshFallback the
        // primary.
        String preferredBase = useFallbackNext ? FALLBACK_STREAM_URL : PRIMARY_STREAM_URL;
        if (!useFallbackNext && !cachedResolvedPrimaryUrl.isEmpty() && SystemClock.elapsedRealtime() - cachedResolvedPrimaryAtMs < 90000L) {
            preferredBase = cachedResolvedPrimaryUrl;
        }
        // Both URLs get cache-busting parameters, so each attempt requests a new live edge.
        final String freshPrimary = buildFreshUrl(useFallbackNext ? FALLBACK_STREAM_URL : preferredBase);
        final String freshFallback = buildFreshUrl(useFallbackNext ? PRIMARY_STREAM_URL : FALLBACK_STREAM_URL);
        // A prefetch from the previous attempt is cancelled, or its connection disconnected,
        // before the field is replaced.
        if (prefetchedUpstreamFuture != null) {
            discardPrefetch(prefetchedUpstreamFuture);
        }
        // Opens the chosen upstream in parallel with player setup; only a 2xx connection is
        // returned, otherwise null, and the handler then connects on its own.
        prefetchedUpstreamFuture = proxyWorkerPool.submit(() -> {
            try {
                HttpURLConnection probe = openUpstreamFollowingRedirects(freshPrimary, 5);
                int code = probe.getResponseCode();
                // A prefetch cancelled while it connected disconnects what it opened.
                if (code >= 200 && code < 300 && !Thread.currentThread().isInterrupted()) return probe;
                probe.disconnect();
            } catch (Exception ignored) {}
            return null;
        });

        isPlaying = false;
        isConnecting = true;
        isBuffering = false;
        // The status shows the attempt count once reconnects have started.
        emitPlaybackState(reconnectAttempt > 0 ? ("RECONECTANDO EN VIVO (" + reconnectAttempt + ")...") : "CONECTANDO SEÑAL EN VIVO...");

        // Local proxy ServerSocket on loopback, ephemeral port
        final ServerSocket serverSocket;
        // Path secret for this session; the proxy answers 403 to any request line that lacks it.
        final String randomToken = UUID.randomUUID().toString().replace("-", "");
        try {
            // Bind explicitly to the IPv4 loopback address (127.0.0.1)
            InetAddress loopbackAddr = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
            // Port 0 picks a free ephemeral port; the backlog is 16 pending connections.
            serverSocket = new ServerSocket(0, 16, loopbackAddr);
            serverSocket.setReuseAddress(true);
        } catch (IOException e) {
            Log.e(TAG, "Loopback ServerSocket init failed: " + e.getMessage());
            // A bind failure goes through the normal backoff reconnect.
            scheduleReconnect("socket-init", false);
            return;
        }
        activeProxyServer = serverSocket;
        int port = serverSocket.getLocalPort();
        // The path is the token plus an .mp3 suffix on the chosen loopback port.
        final String localAudioUrl = "http://127.0.0.1:" + port + "/" + randomToken + ".mp3";
        Log.i(TAG, "Session " + sessionId + " loopback ICY proxy listening on " + localAudioUrl);

        // Single proxy acceptor thread
        Thread acceptThread = new Thread(() -> {
            // Accept loop runs on its own daemon thread so accept() never blocks the caller.
            runProxyAcceptLoop(serverSocket, sessionId, randomToken, freshPrimary, freshFallback);
        }, "VivaRock-ICY-Accept-" + sessionId);
        acceptThread.setDaemon(true);
        activeAcceptThread = acceptThread;
        acceptThread.start();

        // Initialize MediaPlayer pipe
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        // Holds a partial wake lock while playing; failures such as a missing permission are
        // ignored.
        try { player.setWakeMode(appContext, PowerManager.PARTIAL_WAKE_LOCK); } catch (Exception ignored) {}
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setVolume(volume, volume);

        // Ignored when the session has moved on or playback is no longer wanted. On start it
        // records the startup time once, restarts the fallback clock from zero, resets the
        // reconnect counters, posts the live status and releases any titles already due.
        player.setOnPreparedListener(p -> {
            if (sessionId != sessionCounter.get() || !userWantsPlay || manualPause) return;
            Log.i(TAG, "Session " + sessionId + " MediaPlayer prepared -> starting live audio");
            try {
                p.start();
                if (connectTapElapsedMs > 0L) {
                    lastStartupMs = Math.max(0L, SystemClock.elapsedRealtime() - connectTapElapsedMs);
                    connectTapElapsedMs = 0L;
                    Log.i(TAG, "Session " + sessionId + " Spotify-grade startup_ms=" + lastStartupMs + "ms");
                }
                fallbackClockAccumMs = 0L;
                fallbackClockResumedAtMs = SystemClock.elapsedRealtime();
                reconnectAttempt = 0;
                consecutivePrimaryFailures = 0;
                isPlaying = true;
                isConnecting = false;
                isBuffering = false;
                emitPlaybackState("● EN VIVO · ON AIR");
                drainDueIcyEvents();
            } catch (Exception e) {
                Log.e(TAG, "MediaPlayer start failed: " + e.getMessage());
                scheduleReconnect("start-failed", false);
            }
        });

        // Buffering start pauses the fallback clock so the estimated position stops advancing and
        // marks the engine as connecting; buffering end resumes the clock and marks it playing.
        // Returning false leaves other handling to the platform.
        player.setOnInfoListener((mp, what, extra) -> {
            if (sessionId != sessionCounter.get()) return false;
            if ((what == MediaPlayer.MEDIA_INFO_BUFFERING_START) && userWantsPlay && !manualPause) {
                pauseFallbackClock();
                // The watchdog counts this stall from its start, not from the original connect.
                connectStartedAtMs = System.currentTimeMillis();
                isBuffering = true;
                isConnecting = true;
                emitPlaybackState("ESTABILIZANDO SEÑAL EN VIVO...");
            } else if ((what == MediaPlayer.MEDIA_INFO_BUFFERING_END) && userWantsPlay && !manualPause) {
                resumeFallbackClock();
                isBuffering = false;
                isConnecting = false;
                isPlaying = true;
                emitPlaybackState("● EN VIVO · ON AIR");
            }
            return false;
        });

        // A live stream reaching its end means the upstream closed, so an immediate reconnect is
        // scheduled.
        player.setOnCompletionListener(p -> {
            Log.w(TAG, "Session " + sessionId + " MediaPlayer completed unexpectedly");
            if (sessionId == sessionCounter.get() && userWantsPlay && !manualPause) {
                scheduleReconnect("stream-ended", true);
            }
        });

        // Only the first error since the last successful start reconnects immediately; later ones
        // use the backoff. Returning true marks the error handled, so the completion listener is
        // not called as well.
        player.setOnErrorListener((p, what, extra) -> {
            Log.e(TAG, "Session " + sessionId + " MediaPlayer error what=" + what + " extra=" + extra);
            if (sessionId == sessionCounter.get() && userWantsPlay && !manualPause) {
                scheduleReconnect("stream-error", reconnectAttempt == 0);
            }
            return true;
        });

        try {
            // The player connects to the loopback proxy; prepareAsync returns at once, and
            // onPrepared fires only after the proxy has answered with audio.
            player.setDataSource(localAudioUrl);
            player.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "MediaPlayer setDataSource/prepareAsync failed: " + e.getMessage());
            scheduleReconnect("prepare-error", false);
        }
    }

    /**
     * Folds the running segment into the accumulator; a second call while already paused does
     * nothing.
     */
    private void pauseFallbackClock() {
        if (fallbackClockResumedAtMs > 0L) {
            fallbackClockAccumMs += Math.max(0L, SystemClock.elapsedRealtime() - fallbackClockResumedAtMs);
            fallbackClockResumedAtMs = 0L;
        }
    }

    /**
     * Resumes only a paused clock, so repeated buffering-end events do not restart the current
     * segment.
     */
    private void resumeFallbackClock() {
        if (fallbackClockResumedAtMs == 0L) {
            fallbackClockResumedAtMs = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Uses the player position when playing and positive, otherwise the fallback clock; for
     * example 5,000 ms accumulated plus a segment running for 2,000 ms gives 7,000 ms.
     */
    private long getSpeakerPlaybackPositionMs() {
        long fromPlayer = -1L;
        if (mediaPlayer != null && isPlaying) {
            try {
                int pos = mediaPlayer.getCurrentPosition();
                if (pos > 0) fromPlayer = pos;
            } catch (Exception ignored) {}
        }
        if (fromPlayer > 0L) return fromPlayer;
        long wall = fallbackClockAccumMs;
        if (fallbackClockResumedAtMs > 0L) {
            wall += Math.max(0L, SystemClock.elapsedRealtime() - fallbackClockResumedAtMs);
        }
        return Math.max(0L, wall);
    }

    private void startSyncPoller() {
        // Any earlier chain is removed first so only one poller runs; the runnable stops
        // rescheduling itself once playback is no longer wanted.
        stopSyncPoller();
        pendingSyncPollRunnable = new Runnable() {
            @Override
            public void run() {
                if (!userWantsPlay || manualPause) return;
                drainDueIcyEvents();
                mainHandler.postDelayed(this, SYNC_POLL_INTERVAL_MS);
            }
        };
        mainHandler.postDelayed(pendingSyncPollRunnable, SYNC_POLL_INTERVAL_MS);
    }

    private void stopSyncPoller() {
        if (pendingSyncPollRunnable != null) {
            mainHandler.removeCallbacks(pendingSyncPollRunnable);
            pendingSyncPollRunnable = null;
        }
    }

    /**
     * Removes stale head entries, releases due titles in queue order and stops at the first one
     * not yet due. With the speaker at 12,000 ms and targets of 8,000 and 15,000 ms, the first is
     * emitted now and the second about 3 s later.
     */
    private void drainDueIcyEvents() {
        int sid = sessionCounter.get();
        int streamId = activeGetStreamId.get();
        long speakerPosMs = getSpeakerPlaybackPositionMs();
        while (!pendingIcyQueue.isEmpty()) {
            PendingIcyEvent peek = pendingIcyQueue.peek();
            if (peek == null) break;
            if (peek.sessionId != sid || peek.getStreamId != streamId) {
                pendingIcyQueue.poll();
                continue;
            }
            if (peek.targetAudioPtsMs <= speakerPosMs) {
                pendingIcyQueue.poll();
                Log.i(TAG, "ICY Speaker-Clock Emit -> StreamTitle='" + peek.metadata.rawStreamTitle
                        + "' (isAd=" + peek.metadata.isAdBreak + ", targetPts=" + peek.targetAudioPtsMs / 1000.0
                        + "s, speakerPos=" + speakerPosMs / 1000.0 + "s, bufferedAhead=" + (getBufferedAheadMs() / 1000.0) + "s)");
                listener.onIcyMetadataSynced(peek.metadata);
            } else {
                break;
            }
        }
    }

    private String buildFreshUrl(String base) {
        // Appends _live with the current time and _r with the attempt count, using "&" when the
        // base already has a query string.
        return base + (base.contains("?") ? "&" : "?") + "_live=" + System.currentTimeMillis() + "&_r=" + reconnectAttempt;
    }

    /**
     * Hands every accepted connection to its own worker, since the player may connect more than
     * once. Closing the server socket during teardown makes accept throw and end the loop; the
     * session is checked only between accepts.
     */
    private void runProxyAcceptLoop(ServerSocket serverSocket, int sessionId, String token, String primaryUrl, String fallbackUrl) {
        try {
            while (sessionId == sessionCounter.get() && !serverSocket.isClosed()) {
                final Socket client = serverSocket.accept();
                proxyWorkerPool.execute(() -> {
                    handleProxyClient(client, sessionId, token, primaryUrl, fallbackUrl);
                });
            }
        } catch (SocketException ignored) {
            // Socket closed during teardown
        } catch (Exception e) {
            Log.w(TAG, "Accept loop ended for session " + sessionId + ": " + e.getMessage());
        } finally {
            try { serverSocket.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Serves one loopback request: checks the token, answers HEAD with headers only, otherwise
     * obtains an upstream, sends a 200 with its content type and copies audio, removing ICY
     * blocks, until EOF, an I/O error, or a new session or stream id.
     */
    private void handleProxyClient(Socket client, int sessionId, String token, String primaryUrl, String fallbackUrl) {
        HttpURLConnection upstream = null;
        try {
            client.setTcpNoDelay(true);
            // The 15 s timeout applies to reading the player's request from this socket.
            client.setSoTimeout(15000);
            // Caps kernel buffering between proxy and player at 16 KiB.
            try { client.setSendBufferSize(16 * 1024); } catch (Exception ignored) {}

            // Step 1: Read HTTP Request Header from MediaPlayer connecting to loopback
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
            String requestLine = reader.readLine();
            if (requestLine == null) return;
            Log.i(TAG, "Session " + sessionId + " client request: " + requestLine);

            // Reject requests that lack this session's token in the path
            if (!requestLine.contains("/" + token + ".mp3")) {
                OutputStream os = client.getOutputStream();
                os.write("HTTP/1.1 403 Forbidden\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                os.flush();
                return;
            }

            // Skip the remaining request headers
            String hdr;
            // Headers are read up to the blank line and discarded, including any Range; responses
            // advertise Accept-Ranges: none.
            while ((hdr = reader.readLine()) != null && !hdr.isEmpty()) {
                // noop
            }

            // HEAD requests get the response headers only
            OutputStream outputStream = client.getOutputStream();
            if (requestLine.toUpperCase(Locale.ROOT).startsWith("HEAD ")) {
                String headResponse = "HTTP/1.1 200 OK\r\n" +
                        "Content-Type: audio/mpeg\r\n" +
                        "Accept-Ranges: none\r\n" +
                        "Cache-Control: no-cache, no-store\r\n" +
                        "Connection: close\r\n" +
                        "\r\n";
                outputStream.write(headResponse.getBytes(StandardCharsets.US_ASCII));
                outputStream.flush();
                return;
            }

            // Step 2: Take the prefetched upstream (waiting up to 3.5s), else connect to primary, then fallback
            HttpURLConnection selected = null;
            // The prefetch is read and cleared so any later client of this attempt opens its own
            // upstream; waiting more than 3.5 s, cancellation or failure all fall through to a
            // direct connect.
            Future<HttpURLConnection> pf = prefetchedUpstreamFuture;
            prefetchedUpstreamFuture = null;
            if (pf != null) {
                try {
                    selected = pf.get(3500L, TimeUnit.MILLISECONDS);
                } catch (Exception ignored) {
                    discardPrefetch(pf);
                    selected = null;
                }
            }
            if (selected == null) {
                // Direct connect tries the primary, then the fallback on an exception or a
                // non-2xx; a failing fallback throws to the outer catch, which closes the client
                // connection.
                try {
                    selected = openUpstreamFollowingRedirects(primaryUrl, 5);
                    int code = selected.getResponseCode();
                    if (code < 200 || code >= 300) throw new IOException("Primary upstream HTTP " + code);
                } catch (Exception e) {
                    Log.w(TAG, "Primary upstream failed (" + e.getMessage() + "), trying fallback...");
                    if (selected != null) {
                        try { selected.disconnect(); } catch (Exception ignored) {}
                    }
                    selected = openUpstreamFollowingRedirects(fallbackUrl, 5);
                    upstream = selected;
                    int code = selected.getResponseCode();
                    if (code < 200 || code >= 300) throw new IOException("Fallback upstream HTTP " + code);
                }
            }
            upstream = selected;
            String contentType = upstream.getContentType();
            if (contentType == null || contentType.trim().isEmpty()) contentType = "audio/mpeg";
            // A missing, non-numeric or non-positive icy-metaint yields -1 and selects plain
            // passthrough.
            int metaInterval = parsePositiveInt(upstream.getHeaderField("icy-metaint"));
            int reportedIcyBr = parsePositiveInt(upstream.getHeaderField("icy-br"));
            if (reportedIcyBr >= 32 && reportedIcyBr <= 320) {
                activeBitrateKbps = reportedIcyBr;
            }
            // Rates below 64 kbps are timed as 8,000 bytes per second; 48 kbps, for instance,
            // would be 6,000 and is raised.
            double bytesPerSec = Math.max(8000.0, activeBitrateKbps * 1000.0 / 8.0);
            Log.i(TAG, "Session " + sessionId + " upstream connected (" + contentType + ", icy-metaint=" + metaInterval + ", icy-br=" + activeBitrateKbps + "kbps)");

            // Step 3: Send clean local audio response to MediaPlayer
            String headers = "HTTP/1.1 200 OK\r\n" +
                    "Content-Type: " + contentType + "\r\n" +
                    "Accept-Ranges: none\r\n" +
                    "Cache-Control: no-cache, no-store\r\n" +
                    "Connection: close\r\n" +
                    "\r\n";
            outputStream.write(headers.getBytes(StandardCharsets.US_ASCII));
            outputStream.flush();

            // Reset byte-sync state for this upstream stream
            final int currentGetStream = activeGetStreamId.incrementAndGet();
            pendingIcyQueue.clear();
            lastQueuedRawTitle = "";
            queuedInitialIcyForSession = false;
            activeStreamBytesSent.set(0L);

            InputStream upstreamStream = new BufferedInputStream(upstream.getInputStream(), 16 * 1024);
            byte[] buffer = new byte[4096];

            // Step 4: Forward audio to the player, stripping ICY metadata blocks
            if (metaInterval <= 0) {
                // No icy-metaint: forward the stream bytes unchanged
                long sessionBytes = 0L;
                long lastSpectrumMark = 0L;
                // Passthrough loop: no titles can be queued, and a spectrum frame is taken every
                // 2,048 or more bytes.
                while (sessionId == sessionCounter.get() && currentGetStream == activeGetStreamId.get()) {
                    int read = upstreamStream.read(buffer);
                    if (read == -1) break;
                    outputStream.write(buffer, 0, read);
                    sessionBytes += read;
                    activeStreamBytesSent.set(sessionBytes);
                    if (sessionBytes - lastSpectrumMark >= 2048L) {
                        recordSpectrumSample(sessionId, currentGetStream, buffer, read, sessionBytes, bytesPerSec);
                        lastSpectrumMark = sessionBytes;
                    }
                }
            } else {
                // Counts audio bytes left before the next metadata length byte; reads are capped
                // so they never cross that boundary. With a metaint of 16,000 the reads are 4,096,
                // 4,096, 4,096 and 3,712 before the length byte.
                int bytesUntilMeta = metaInterval;
                long sessionBytes = 0L;
                long lastSpectrumMark = 0L;
                while (sessionId == sessionCounter.get() && currentGetStream == activeGetStreamId.get()) {
                    // Read up to bytesUntilMeta bytes of clean audio
                    int toRead = Math.min(buffer.length, bytesUntilMeta);
                    int read = upstreamStream.read(buffer, 0, toRead);
                    if (read == -1) break;
                    
                    outputStream.write(buffer, 0, read);
                    sessionBytes += read;
                    // Only audio bytes are counted, never metadata, so the time math matches what
                    // the player receives.
                    activeStreamBytesSent.set(sessionBytes);
                    if (sessionBytes - lastSpectrumMark >= 2048L) {
                        recordSpectrumSample(sessionId, currentGetStream, buffer, read, sessionBytes, bytesPerSec);
                        lastSpectrumMark = sessionBytes;
                    }
                    bytesUntilMeta -= read;
                    
                    if (bytesUntilMeta == 0) {
                        // ICY metadata length byte, in units of 16 bytes
                        int strLenMulti = upstreamStream.read();
                        if (strLenMulti == -1) break;
                        int totalMetaBytes = strLenMulti * 16;
                        if (totalMetaBytes > 0) {
                            byte[] metaBytes = readExactly(upstreamStream, totalMetaBytes);
                            // EOF in the middle of a block ends the stream.
                            if (metaBytes == null) break;
                            // Queue the metadata at its audio byte position
                            handleRawIcyBlock(sessionId, currentGetStream, metaBytes, sessionBytes, bytesPerSec);
                        }
                        // The counter restarts after every length byte, whether or not a block
                        // followed.
                        bytesUntilMeta = metaInterval;
                    }
                }
            }
            outputStream.flush();

        } catch (IOException e) {
            // Normal end when the player disconnects, the upstream closes or a read times out.
            Log.d(TAG, "Session " + sessionId + " proxy client ended: " + e.getMessage());
        } catch (Exception e) {
            Log.w(TAG, "Session " + sessionId + " proxy handler error: " + e.getMessage());
        } finally {
            // Whatever upstream was last assigned is disconnected and the client socket closed on
            // every exit path.
            if (upstream != null) {
                try { upstream.disconnect(); } catch (Exception ignored) {}
            }
            try { client.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Follows redirects by hand, resolving relative locations against the current URL; up to
     * maxHops redirects are allowed, so maxHops 5 means at most six requests. The first
     * non-redirect response is returned whatever its status, and callers check for 2xx.
     */
    private HttpURLConnection openUpstreamFollowingRedirects(String sourceUrl, int maxHops) throws IOException {
        String current = sourceUrl;
        for (int hop = 0; hop <= maxHops; hop++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(current).openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("User-Agent", AppLang.userAgent());
            // Asks the server to interleave ICY metadata and announce its interval in icy-metaint.
            conn.setRequestProperty("Icy-MetaData", "1");
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Connection", "close");
            int code = conn.getResponseCode();
            boolean redirect = code == HttpURLConnection.HTTP_MOVED_PERM
                    || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER
                    || code == 307
                    || code == 308;
            if (!redirect) return conn;
            String loc = conn.getHeaderField("Location");
            conn.disconnect();
            if (loc == null || loc.trim().isEmpty()) throw new IOException("Redirect without Location");
            URL base = new URL(current);
            current = new URL(base, loc.trim()).toString();
        }
        throw new IOException("Too many redirects");
    }

    // Parses an ICY metadata block and queues the title for the audio position it belongs to
    private void handleRawIcyBlock(int sessionId, int getStreamId, byte[] metaBytes, long byteWindowPos, double bytesPerSec) {
        // Trailing zero padding of the 16-byte units is trimmed before decoding; an all-zero block
        // is ignored.
        int len = metaBytes.length;
        while (len > 0 && metaBytes[len - 1] == 0) len--;
        if (len <= 0) return;

        // Block text is decoded as UTF-8.
        String metaString = new String(metaBytes, 0, len, StandardCharsets.UTF_8).trim();
        String rawStreamTitle = extractIcyField(metaString, "StreamTitle").trim();
        String rawStreamUrl = extractIcyField(metaString, "StreamUrl").trim();

        // Only a non-empty StreamTitle that differs from the last queued one is queued, so
        // repeated blocks cost nothing.
        if (rawStreamTitle.isEmpty() || rawStreamTitle.equals(lastQueuedRawTitle)) return;
        lastQueuedRawTitle = rawStreamTitle;

        boolean firstMetaForSession = !queuedInitialIcyForSession;
        queuedInitialIcyForSession = true;

        // The first title near the stream start is due at once; later ones at their byte offset
        long targetAudioPtsMs = 0L;
        // The first title of a stream found within 32,768 bytes gets target 0; any other gets
        // bytes over rate, so a title at 320,000 bytes with 16,000 bytes per second becomes due at
        // 20,000 ms.
        if (!(firstMetaForSession && byteWindowPos <= 32768L)) {
            double effectiveBytesPerSec = Math.max(8000.0, bytesPerSec);
            targetAudioPtsMs = Math.round(byteWindowPos * 1000.0 / effectiveBytesPerSec);
        }

        // The third argument, stored as isMidStreamTransition, is true only for the first title of
        // the stream.
        IcyMetadata parsed = parseIcyMetadata(rawStreamTitle, rawStreamUrl, firstMetaForSession);
        pendingIcyQueue.offer(new PendingIcyEvent(sessionId, getStreamId, targetAudioPtsMs, parsed));
        long posNow = getSpeakerPlaybackPositionMs();
        long waitMs = Math.max(0L, targetAudioPtsMs - posNow);
        Log.i(TAG, "ICY Sync Frame Queued -> StreamTitle='" + rawStreamTitle + "' isAd=" + parsed.isAdBreak
                + " byte=" + byteWindowPos + " targetPts=" + String.format(Locale.US, "%.1fs", targetAudioPtsMs / 1000.0)
                + " speakerPos=" + String.format(Locale.US, "%.1fs", posNow / 1000.0)
                + " wait=" + String.format(Locale.US, "%.1fs", waitMs / 1000.0));
        // An entry already due is drained on the main thread at once instead of waiting up to 250
        // ms for the poller.
        if (waitMs == 0L) {
            mainHandler.post(this::drainDueIcyEvents);
        }
    }

    /**
     * Classifies the raw title by upper-case keyword checks in a fixed order: ads and sponsor
     * spots, then request and story items with isKasemMystery set, then teaser and sweeper promos,
     * otherwise a song. Every non-song result replaces the display text with fixed wording and a
     * fixed or parsed duration.
     */
    public static IcyMetadata parseIcyMetadata(String rawStreamTitle, String rawStreamUrl, boolean isMidStreamTransition) {
        String rawTitle = rawStreamTitle != null ? rawStreamTitle.trim() : "";
        String compact = rawTitle.toUpperCase(Locale.ROOT);
        
        boolean adByCode = compact.contains("ADBREAK");
        boolean adByLiveText = compact.startsWith("LIVE365 -") || compact.contains("COMMERCIAL BREAK") || compact.contains("ADVERTISEMENT");
        boolean adByVivaRock = compact.startsWith("VIVAROCK SPONSOR") || compact.contains("SPONSOR SPOT") || compact.contains("PAUSA COMERCIAL") || compact.startsWith("COMERCIAL -");
        // Three keyword sets mark an ad; only the third makes it a sponsor spot.
        boolean isAdBreak = adByCode || adByLiveText || adByVivaRock;

        double adDuration = 0.0;
        Matcher m = ADBREAK_DURATION_PATTERN.matcher(compact);
        if (m.find()) {
            try {
                long ms = Long.parseLong(m.group(1));
                // Only 5,000 to 300,000 ms is accepted, so ADBREAK_30000 gives 30.0 s while
                // ADBREAK_900 is ignored.
                if (ms >= 5000L && ms <= 300000L) adDuration = ms / 1000.0;
            } catch (NumberFormatException ignored) {}
        }
        // Ads found by code or by the second set default to 60 s when no usable duration was
        // given; titles matched only by the sponsor set keep 0.
        if ((adByCode || adByLiveText) && adDuration <= 0.0) adDuration = 60.0;

        if (isAdBreak) {
            boolean isSponsor = adByVivaRock;
            String adTitle = isSponsor ? "Patrocinador Oficial · En Vivo" : "Pausa Comercial · En Vivo";
            return new IcyMetadata(rawTitle, "Viva Rock Radio", adTitle, "", true, isSponsor, adDuration, isMidStreamTransition, isSponsor ? "sponsor" : "commercial", false);
        }

        boolean isRequest = compact.contains("PEDIDO EN VIVO") || compact.contains("REQUEST INTRO") || compact.contains("LIVE REQUEST");
        // Requests give 16 s and "request_intro"; the other story keywords give 36 s and
        // "kasem_story".
        boolean isKasem = isRequest || compact.contains("HISTORIAS DEL ROCK") || compact.contains("HISTORIA MISTERIOSA") || compact.contains("MYSTERY BACKSTORY");

        if (isKasem) {
            String kasemTitle = isRequest ? "Pedido en Vivo · ¡Historia y Rola Enseguida!" : "Historia Misteriosa en Vivo · ¿Adivinas la rola?";
            return new IcyMetadata(rawTitle, "onair-station.example · Historias del Rock", kasemTitle, "", false, false, isRequest ? 16.0 : 36.0, isMidStreamTransition, isRequest ? "request_intro" : "kasem_story", true);
        }

        // House Promos (Sweepers / Teasers / IDs)
        boolean isTeaser = compact.contains("COMING UP") || compact.contains("TEASER") || compact.contains("SHOW PROMO");
        // When both teaser and sweeper keywords match, teaser wins, giving 32 s instead of 12 s.
        boolean isSweeper = compact.contains("YO SOY VIVA ROCK") || compact.contains("DJ DROP") || compact.contains("SWEEPER") || compact.startsWith("NORMELIA.COM");

        if (isTeaser || isSweeper) {
            String promoTitle = isTeaser ? "Avance de Programación · En Vivo" : "¡Yo Soy Viva Rock! · En Vivo";
            return new IcyMetadata(rawTitle, "onair-station.example", promoTitle, "", false, false, isTeaser ? 32.0 : 12.0, isMidStreamTransition, isTeaser ? "teaser" : "sweeper", false);
        }

        // Song: split "Artist - Title"
        String artist = "Viva Rock Radio";
        String title = rawTitle;
        // Splits at the first " - " only when both sides are non-empty: "A - B - C" gives artist
        // "A" and title "B - C", while " - X" and "Band - " keep the whole string as the title.
        int split = rawTitle.indexOf(" - ");
        if (split > 0 && split + 3 < rawTitle.length()) {
            artist = rawTitle.substring(0, split).trim();
            title = rawTitle.substring(split + 3).trim();
        }

        // Artwork is kept only as an absolute http or https URL without the placeholder markers;
        // otherwise it stays empty.
        String cleanArtwork = "";
        if (rawStreamUrl != null) {
            String trimmed = rawStreamUrl.trim();
            String lower = trimmed.toLowerCase(Locale.ROOT);
            if (!lower.contains("blankart") && !lower.contains("no_image") && !lower.contains("placeholder")
                    && (trimmed.startsWith("https://") || trimmed.startsWith("http://"))) {
                cleanArtwork = trimmed;
            }
        }

        return new IcyMetadata(rawTitle, artist, title, cleanArtwork, false, false, 0.0, isMidStreamTransition);
    }

    /**
     * Returns the text between key=' and the next "';", or the last quote when that terminator is
     * missing. "StreamTitle='A - B';" gives "A - B"; a missing key, or "StreamTitle='abc" whose
     * only quote is the opening one, gives "".
     */
    public static String extractIcyField(String meta, String key) {
        if (meta == null || key == null) return "";
        String needle = key + "='";
        int start = meta.indexOf(needle);
        if (start < 0) return "";
        start += needle.length();
        int end = meta.indexOf("';", start);
        if (end < 0) end = meta.lastIndexOf('\'');
        if (end < start) return "";
        return meta.substring(start, end).trim();
    }

    private void scheduleReconnect(String reason, boolean urgent) {
        // Does nothing when playback is not wanted or a reconnect is already pending.
        if (!userWantsPlay || manualPause) return;
        if (pendingReconnectRunnable != null) return;
        // The tier is taken before the increment, so the first reconnect uses 0 ms and the second
        // 400 ms unless urgent.
        int tier = Math.min(reconnectAttempt, BACKOFF_MS.length - 1);
        long delayMs = urgent ? 0L : BACKOFF_MS[tier];
        reconnectAttempt++;

        // Switch to the fallback after two primary failures, then go back to the primary
        if (!useFallbackNext) {
            consecutivePrimaryFailures++;
            if (consecutivePrimaryFailures >= 2) {
                useFallbackNext = true;
            }
        } else {
            useFallbackNext = false;
            consecutivePrimaryFailures = 0;
        }

        isPlaying = false;
        isConnecting = true;
        emitPlaybackState("RECONECTANDO (" + reconnectAttempt + ") · " + reason.toUpperCase(Locale.ROOT));
        // The runnable clears the field first so a failure during the new attempt can schedule the
        // next reconnect.
        pendingReconnectRunnable = () -> {
            pendingReconnectRunnable = null;
            if (userWantsPlay && !manualPause) connectFreshLiveEdge();
        };
        mainHandler.postDelayed(pendingReconnectRunnable, delayMs);
    }

    private void cancelReconnect() {
        if (pendingReconnectRunnable != null) {
            mainHandler.removeCallbacks(pendingReconnectRunnable);
            pendingReconnectRunnable = null;
        }
    }

    /**
     * Every 4 s on the main thread, reconnects immediately when the player is missing or not
     * playing while not connecting, or when connecting has lasted over 14 s; ticks are skipped
     * while a reconnect is pending.
     */
    private void startWatchdog() {
        stopWatchdog();
        pendingWatchdogRunnable = new Runnable() {
            @Override
            public void run() {
                if (!userWantsPlay || manualPause) return;
                boolean playerDown = true;
                if (mediaPlayer != null) {
                    try { playerDown = !mediaPlayer.isPlaying(); } catch (Exception ignored) { playerDown = true; }
                }
                boolean stalled = isConnecting
                        && (System.currentTimeMillis() - connectStartedAtMs) > CONNECT_STALL_TIMEOUT_MS;
                if ((playerDown && !isConnecting && pendingReconnectRunnable == null) || (stalled && pendingReconnectRunnable == null)) {
                    scheduleReconnect(stalled ? "timeout" : "watchdog", true);
                }
                mainHandler.postDelayed(this, WATCHDOG_INTERVAL_MS);
            }
        };
        mainHandler.postDelayed(pendingWatchdogRunnable, WATCHDOG_INTERVAL_MS);
    }

    /**
     * Cancels a prefetch; one that already finished has its connection disconnected, and one
     * still connecting sees the interrupt and disconnects its own.
     */
    private static void discardPrefetch(Future<HttpURLConnection> pf) {
        if (pf.cancel(true)) return;
        try {
            HttpURLConnection done = pf.get();
            if (done != null) done.disconnect();
        } catch (Exception ignored) {}
    }

    private void stopWatchdog() {
        if (pendingWatchdogRunnable != null) {
            mainHandler.removeCallbacks(pendingWatchdogRunnable);
            pendingWatchdogRunnable = null;
        }
    }

    /**
     * Detaches the player before stopping, resetting and releasing it, then closes the server
     * socket so the accept loop ends and interrupts its thread. Proxy workers are not stopped
     * here; they end through the session check or a failed write.
     */
    private void teardownPlayerAndProxy() {
        if (mediaPlayer != null) {
            MediaPlayer p = mediaPlayer;
            mediaPlayer = null;
            try { if (p.isPlaying()) p.stop(); } catch (Exception ignored) {}
            try { p.reset(); } catch (Exception ignored) {}
            try { p.release(); } catch (Exception ignored) {}
        }
        if (activeProxyServer != null) {
            try { activeProxyServer.close(); } catch (Exception ignored) {}
            activeProxyServer = null;
        }
        if (activeAcceptThread != null) {
            activeAcceptThread.interrupt();
            activeAcceptThread = null;
        }
    }

    /**
     * Requests permanent media focus with music attributes and routes changes to focusListener;
     * the result of the request is not checked.
     */
    private void requestAudioFocus() {
        if (audioManager == null) return;
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attrs)
                .setOnAudioFocusChangeListener(focusListener)
                .setWillPauseWhenDucked(false)
                .build();
        audioManager.requestAudioFocus(audioFocusRequest);
    }

    private void abandonAudioFocus() {
        if (audioManager != null && audioFocusRequest != null) {
            try { audioManager.abandonAudioFocusRequest(audioFocusRequest); } catch (Exception ignored) {}
        }
    }

    /**
     * Permanent loss acts as a manual pause; a transient loss mutes the running stream without
     * stopping it; ducking sets the level to a quarter of the volume with a floor of 0.15, so 0.88
     * becomes 0.22 and 0.4 becomes 0.15. Regaining focus restores the volume and reconnects
     * immediately when playback is wanted but neither playing nor connecting.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            stopPlayback(true);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            if (mediaPlayer != null && isPlaying) {
                try { mediaPlayer.setVolume(0f, 0f); } catch (Exception ignored) {}
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            if (mediaPlayer != null && isPlaying) {
                try {
                    float ducked = Math.max(0.15f, volume * 0.25f);
                    mediaPlayer.setVolume(ducked, ducked);
                } catch (Exception ignored) {}
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (mediaPlayer != null) {
                try { mediaPlayer.setVolume(volume, volume); } catch (Exception ignored) {}
            }
            if (userWantsPlay && !manualPause && !isPlaying && !isConnecting) {
                scheduleReconnect("audio-focus", true);
            }
        }
    };

    /**
     * Watches networks with internet capability and handles callbacks on the main thread. When a
     * network becomes available while offline, or while not playing, and playback is wanted, it
     * resets routing to the primary and reconnects immediately; losing a network only updates the
     * flag and notifies the host.
     */
    private void registerNetworkMonitor() {
        if (connectivityManager == null) return;
        try {
            NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    mainHandler.post(() -> {
                        boolean previouslyOffline = !isOnline;
                        isOnline = true;
                        listener.onNetworkStateChanged(true);
                        if ((previouslyOffline || !isPlaying) && userWantsPlay && !manualPause) {
                            useFallbackNext = false; // Reconnect through the primary stream
                            consecutivePrimaryFailures = 0;
                            scheduleReconnect("red-restaurada", true);
                        }
                    });
                }
                @Override
                public void onLost(Network network) {
                    mainHandler.post(() -> {
                        isOnline = false;
                        listener.onNetworkStateChanged(false);
                    });
                }
            };
            connectivityManager.registerNetworkCallback(request, networkCallback);
        } catch (Exception ignored) {}
    }

    private void unregisterNetworkMonitor() {
        if (connectivityManager != null && networkCallback != null) {
            try { connectivityManager.unregisterNetworkCallback(networkCallback); } catch (Exception ignored) {}
            networkCallback = null;
        }
    }

    private void emitPlaybackState(String statusText) {
        // The status text is captured now, but isPlaying and isConnecting are read when the posted
        // task runs.
        mainHandler.post(() -> listener.onPlaybackStateChanged(isPlaying, isConnecting, statusText));
    }

    /**
     * "8192" gives 8192, while null, "0", "-5" or "abc" all give -1.
     */
    private static int parsePositiveInt(String value) {
        if (value == null) return -1;
        try {
            int out = Integer.parseInt(value.trim());
            return out > 0 ? out : -1;
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Repeats read because one call may return fewer bytes than asked; returns null if EOF comes
     * before count bytes.
     */
    private static byte[] readExactly(InputStream in, int count) throws IOException {
        byte[] data = new byte[count];
        int offset = 0;
        while (offset < count) {
            int read = in.read(data, offset, count - offset);
            if (read == -1) return null;
            offset += read;
        }
        return data;
    }
}

/*
 * Runs live stream playback as a foreground media service. It wraps an IcyLiveStreamEngine and
 * mirrors the engine's state and in-stream metadata into a MediaSessionCompat, a media-style
 * notification and a media browser tree, and it forwards them to bound ServiceListeners. Control
 * arrives as intents through onStartCommand, as media session callbacks, or as direct calls from a
 * LocalBinder client, and all of these funnel into startPlayback, pausePlayback, togglePlayPause
 * and stopAndDismiss. While the engine reports playing or connecting, its state callback holds a
 * Wi-Fi lock, a noisy-route receiver and a 15 s now-playing poll, and it drops them when the
 * engine goes idle. Published title, artist, album, artwork and position live in volatile fields
 * written through updatePublishedMetadata, which merges ICY data with the last server payload.
 */
package com.normelia.radio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class RadioPlaybackService extends MediaBrowserServiceCompat {

    private static final String TAG = "VivaRockMediaSvc";
    /**
     * Channel id for the playback notification; a different id creates a separate channel, so user
     * settings made on the old channel would not carry over.
     */
    private static final String CHANNEL_ID = "vivarock_live_playback_v1";
    /**
     * Media ids of the browse tree: the root, the single playable live item and the browsable
     * recent-tracks node. onLoadChildren and the session metadata compare against these strings,
     * so they must stay stable.
     */
    private static final String AUTO_ROOT_ID = "VIVAROCK_AUTO_ROOT";
    private static final String AUTO_NODE_LIVE = "VIVAROCK_LIVE_24_7";
    private static final String AUTO_NODE_RECENT = "VIVAROCK_RECENTLY_PLAYED";
    /**
     * Interval between server now-playing fetches while audio is playing or connecting; 15000 ms
     * gives four fetches per minute.
     */
    private static final long BG_NOW_PLAYING_POLL_MS = 15000L;

    /**
     * Intent actions handled by onStartCommand; the notification buttons send them back through
     * buildServiceActionIntent.
     */
    public static final String ACTION_PLAY = "com.normelia.radio.action.PLAY";
    public static final String ACTION_PAUSE = "com.normelia.radio.action.PAUSE";
    public static final String ACTION_TOGGLE = "com.normelia.radio.action.TOGGLE";
    public static final String ACTION_STOP = "com.normelia.radio.action.STOP";
    /**
     * Shared by startForeground, notify and cancel, so every notification path replaces or removes
     * the same entry.
     */
    private static final int NOTIFICATION_ID = 2207;

    /**
     * Callbacks for bound clients. addListener replays the current values into a new listener, and
     * later calls are forwarded from the engine listener created in onCreate.
     */
    public interface ServiceListener {
        void onPlaybackStateChanged(boolean isPlaying, boolean isConnecting, String statusLabel);

        /**
         * transitionAtMs is the wall-clock time at which a mid-stream title change arrived, or 0
         * when the metadata was not a mid-stream transition.
         */
        void onIcyMetadataSynced(IcyLiveStreamEngine.IcyMetadata metadata, long transitionAtMs, String lastAnchoredRawTitle);

        void onNetworkStateChanged(boolean isOnline);
    }

    private final IBinder binder = new LocalBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A copy-on-write set lets the forwarding loops iterate while a client adds or removes itself
     * mid-loop, without ConcurrentModificationException; a listener added twice is held once.
     */
    private final Set<ServiceListener> listeners = new CopyOnWriteArraySet<>();

    private IcyLiveStreamEngine streamEngine;
    private StationApiRepository stationRepo;
    private NotificationManager notificationManager;

    private MediaSessionCompat mediaSession;
    private Bitmap defaultStationArt;
    /**
     * Artwork shown in the session, the notification and the live browse item; it is reset to
     * defaultStationArt when there is no URL or a load returns null.
     */
    private volatile Bitmap metaArtworkBitmap;
    /**
     * Set after a successful startForeground and cleared on pause or stop; it decides whether
     * state and artwork changes repost the notification.
     */
    private volatile boolean isForegroundActive = false;
    private volatile boolean noisyReceiverRegistered = false;
    private volatile boolean onlineState = true;
    private volatile String lastStatusLabel = "LISTO · TOCA PLAY PARA ESCUCHAR EN VIVO";
    /**
     * Anchor for mid-stream transitions: the time the ICY title changed while streaming, together
     * with that raw title. When metadata arrives any other way, the time is 0 and the title is the
     * current raw title.
     */
    private volatile long activeIcyTransitionAtMs = 0L;
    private volatile String lastAnchoredIcyRawTitle = "";
    private volatile IcyLiveStreamEngine.IcyMetadata activeIcyMetadata;
    /**
     * Last station API payload, written by the background poll and the recent-node fetch, and read
     * both to match ICY titles to server tracks and to build the recent list.
     */
    private volatile StationApiRepository.NowPlayingPayload latestServerNowPlaying;

    /**
     * Last values handed to the session and the notification. Durations and positions are
     * milliseconds clamped at zero, and a duration of 3000 ms or less is treated as unknown when
     * publishing.
     */
    private volatile String metaTitle = "Viva Rock Radio En Vivo";
    private volatile String metaArtist = "Rock en Español 24/7";
    private volatile String metaAlbum = "NormeLia.com · RockEnEspanol.net";
    private volatile String metaArtworkUrl = "";
    private volatile long metaDurationMs = 0L;
    private volatile long metaElapsedMs = 0L;

    private WifiManager.WifiLock wifiLock;

    /**
     * Pauses playback when the audio route becomes noisy, such as when headphones are unplugged,
     * so audio does not switch to the speaker. It is registered only while the engine is playing
     * or connecting.
     */
    private final BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent == null ? null : intent.getAction();
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                Log.i(TAG, "Audio route becoming noisy (Bluetooth/car/headphones disconnected) -> pausing playback");
                pausePlayback();
            }
        }
    };

    /**
     * Self-rescheduling poll: each run fetches now-playing and posts itself again 15 s later, but
     * it stops rescheduling once the engine is neither playing nor connecting. After that, only
     * scheduleBgMetadataPoll starts a new chain.
     */
    private final Runnable bgMetadataPollRunnable = new Runnable() {
        @Override
        public void run() {
            if (streamEngine == null) return;
            if (streamEngine.isPlaying() || streamEngine.isConnecting()) {
                refreshServerMetadataForBackground();
                mainHandler.postDelayed(this, BG_NOW_PLAYING_POLL_MS);
            }
        }
    };

    /**
     * Returned from onBind to clients that bind without the browse action, so they can call the
     * public methods on the service instance directly.
     */
    public final class LocalBinder extends Binder {
        public RadioPlaybackService getService() {
            return RadioPlaybackService.this;
        }
    }

    /**
     * Delivers one of the ACTION_ constants through the application context, so the intent does
     * not depend on the caller's lifetime.
     */
    public static void startPlaybackAction(Context context, String action) {
        Intent intent = new Intent(context.getApplicationContext(), RadioPlaybackService.class);
        intent.setAction(action);
        // Only actions that may start audio need a foreground service start.
        if (ACTION_PLAY.equals(action) || ACTION_TOGGLE.equals(action)) {
            // After a foreground-service start the service must call startForeground promptly; for
            // PLAY this happens in startPlayback through ensureForegroundNotification.
            context.getApplicationContext().startForegroundService(intent);
        } else {
            context.getApplicationContext().startService(intent);
        }
    }

    /**
     * The notification manager and channel are created before anything can build a notification,
     * and the media session is created before the engine, so the engine's first callback already
     * has a session to publish to.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AppLang.initUserAgent(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        stationRepo = new StationApiRepository();

        // The launcher icon is the fallback bitmap wherever artwork is needed.
        defaultStationArt = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        metaArtworkBitmap = defaultStationArt;

        createNotificationChannel();
        initWifiLock();
        initMediaSession();

        streamEngine = new IcyLiveStreamEngine(this, new IcyLiveStreamEngine.Listener() {
            @Override
            public void onPlaybackStateChanged(boolean isPlaying, boolean isConnecting, String statusLabel) {
                // A null label is stored as an empty string, so listeners and getLastStatusLabel
                // receive a non-null value.
                lastStatusLabel = statusLabel == null ? "" : statusLabel;
                // Idle: the lock, receiver and poll are dropped, and the notification is kept but
                // rebuilt so that it shows a play button if the service is still foreground.
                if (!isPlaying && !isConnecting) {
                    releaseWifiLock();
                    unregisterNoisyReceiver();
                    mainHandler.removeCallbacks(bgMetadataPollRunnable);
                    if (isForegroundActive) {
                        updateNotificationOnly();
                    }
                } else {
                    // Active: each acquire step checks its own state first (isHeld, the
                    // registration flag, removal of the pending poll), so repeated callbacks do
                    // not stack locks, receivers or poll chains.
                    acquireWifiLock();
                    registerNoisyReceiver();
                    ensureForegroundNotification();
                    scheduleBgMetadataPoll();
                }
                publishMediaSessionState();
                for (ServiceListener listener : listeners) {
                    listener.onPlaybackStateChanged(isPlaying, isConnecting, lastStatusLabel);
                }
            }

            @Override
            public void onIcyMetadataSynced(IcyLiveStreamEngine.IcyMetadata metadata) {
                activeIcyMetadata = metadata;
                // Only a mid-stream transition records a fresh timestamp, which lets listeners
                // measure time from the title change.
                if (metadata != null && metadata.isMidStreamTransition) {
                    activeIcyTransitionAtMs = System.currentTimeMillis();
                    lastAnchoredIcyRawTitle = metadata.rawStreamTitle;
                } else {
                    activeIcyTransitionAtMs = 0L;
                    lastAnchoredIcyRawTitle = metadata == null ? "" : metadata.rawStreamTitle;
                }
                // Publishes to the session, notification and car clients first, then tells
                // listeners, passing along the anchor computed above.
                applyIcyMetadataToCarAndLockScreen(metadata);
                for (ServiceListener listener : listeners) {
                    listener.onIcyMetadataSynced(metadata, activeIcyTransitionAtMs, lastAnchoredIcyRawTitle);
                }
            }

            @Override
            public void onNetworkStateChanged(boolean isOnline) {
                // Cached so addListener can report the current network state to clients that bind
                // later.
                onlineState = isOnline;
                for (ServiceListener listener : listeners) {
                    listener.onNetworkStateChanged(isOnline);
                }
            }
        });
    }

    /**
     * An intent with no known action, including the null intent delivered when the system restarts
     * a sticky service, only reasserts the foreground notification while audio is active.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            startPlayback();
        } else if (ACTION_PAUSE.equals(action)) {
            pausePlayback();
        } else if (ACTION_TOGGLE.equals(action)) {
            togglePlayPause();
        } else if (ACTION_STOP.equals(action)) {
            stopAndDismiss();
        } else if (isPlaying() || isConnecting()) {
            ensureForegroundNotification();
        }
        // START_STICKY asks the system to recreate the service after it is killed; the recreated
        // service then receives a null intent and takes the last branch above.
        return START_STICKY;
    }

    /**
     * Browser clients bind with the platform browse action and get the MediaBrowserServiceCompat
     * binder; every other bind gets LocalBinder for direct calls.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && "android.media.browse.MediaBrowserService".equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return binder;
    }

    /**
     * Hint extras that browse clients read to choose a layout; the value named
     * CONTENT_STYLE_LIST_ITEM is requested for both browsable and playable entries.
     */
    private static final String EXTRA_CONTENT_STYLE_SUPPORTED = "android.media.browse.CONTENT_STYLE_SUPPORTED";
    private static final String EXTRA_CONTENT_STYLE_BROWSABLE = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT";
    private static final String EXTRA_CONTENT_STYLE_PLAYABLE = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT";
    private static final int CONTENT_STYLE_LIST_ITEM = 1;

    /**
     * Every caller receives the same root id with the layout hints; clientPackageName, clientUid
     * and rootHints are not consulted.
     */
    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        Bundle extras = new Bundle();
        extras.putBoolean(EXTRA_CONTENT_STYLE_SUPPORTED, true);
        extras.putInt(EXTRA_CONTENT_STYLE_BROWSABLE, CONTENT_STYLE_LIST_ITEM);
        extras.putInt(EXTRA_CONTENT_STYLE_PLAYABLE, CONTENT_STYLE_LIST_ITEM);
        return new BrowserRoot(AUTO_ROOT_ID, extras);
    }

    /**
     * The tree has two levels. The root lists the live item and the browsable recent node, the
     * recent node lists the live item followed by up to 12 recent tracks, and any other id gets an
     * empty list.
     */
    @Override
    public void onLoadChildren(@NonNull String parentId,
                               @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        if (AUTO_ROOT_ID.equals(parentId)) {
            List<MediaBrowserCompat.MediaItem> rootItems = new ArrayList<>();
            rootItems.add(buildLiveRadioMediaItem());
            MediaDescriptionCompat recentDescription = new MediaDescriptionCompat.Builder()
                    .setMediaId(AUTO_NODE_RECENT)
                    .setTitle(AppLang.t(this, "Recientes · Últimas Rolas", "Recently Played"))
                    .setSubtitle("NormeLia.com · RockEnEspanol.net")
                    .setIconBitmap(defaultStationArt)
                    .build();
            rootItems.add(new MediaBrowserCompat.MediaItem(recentDescription, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            result.sendResult(rootItems);
            return;
        }

        // The recent node is served from the cached payload when it holds history; otherwise the
        // payload is fetched first.
        if (AUTO_NODE_RECENT.equals(parentId)) {
            StationApiRepository.NowPlayingPayload cached = latestServerNowPlaying;
            if (cached != null && cached.recentHistory != null && !cached.recentHistory.isEmpty()) {
                result.sendResult(buildRecentAutoItems(cached));
                return;
            }
            // detach lets the result be sent later from the async callback; each path below then
            // calls sendResult exactly once.
            result.detach();
            // Without a repository, the node offers only the live item.
            if (stationRepo == null) {
                List<MediaBrowserCompat.MediaItem> empty = new ArrayList<>();
                empty.add(buildLiveRadioMediaItem());
                result.sendResult(empty);
                return;
            }
            stationRepo.fetchNowPlayingAsync(new StationApiRepository.DataCallback<StationApiRepository.NowPlayingPayload>() {
                @Override
                public void onSuccess(StationApiRepository.NowPlayingPayload data) {
                    // The fetched payload is cached, so the next request for this node and ICY
                    // matching can reuse it.
                    latestServerNowPlaying = data;
                    result.sendResult(buildRecentAutoItems(data));
                }

                @Override
                public void onError(String message) {
                    // On failure the node still lists the live item, so the client keeps a way to
                    // start playback.
                    List<MediaBrowserCompat.MediaItem> fallback = new ArrayList<>();
                    fallback.add(buildLiveRadioMediaItem());
                    result.sendResult(fallback);
                }
            });
            return;
        }

        result.sendResult(new ArrayList<>());
    }

    /**
     * The subtitle becomes "artist - title" followed by a site suffix once both fields are
     * non-empty, and the fixed site line otherwise; for example, artist "A" and title "B" produce
     * "A - B · " plus the suffix.
     */
    private MediaBrowserCompat.MediaItem buildLiveRadioMediaItem() {
        String subtitle = (metaArtist.isEmpty() || metaTitle.isEmpty())
                ? "NormeLia.com · RockEnEspanol.net"
                : metaArtist + " - " + metaTitle + " · NormeLia.com";
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                .setMediaId(AUTO_NODE_LIVE)
                .setTitle("Viva Rock Radio · En Vivo 24/7")
                .setSubtitle(subtitle)
                .setDescription("NormeLia.com · RockEnEspanol.net")
                .setIconBitmap(metaArtworkBitmap != null ? metaArtworkBitmap : defaultStationArt);
        return new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * Skips null entries, ad breaks and tracks whose lower-cased subcategory contains commercial,
     * sweeper or jingle, and stops after 12 added tracks. The counter prefix keeps media ids
     * distinct when a song repeats: two adjacent plays of song 7 become RECENT_0_7 and RECENT_1_7.
     */
    private List<MediaBrowserCompat.MediaItem> buildRecentAutoItems(StationApiRepository.NowPlayingPayload payload) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        items.add(buildLiveRadioMediaItem());
        if (payload == null || payload.recentHistory == null) return items;
        int added = 0;
        for (StationApiRepository.TrackSnapshot track : payload.recentHistory) {
            if (track == null) continue;
            if (track.live365AdBreak) continue;
            String sub = track.subcategory == null ? "" : track.subcategory.toLowerCase(java.util.Locale.ROOT);
            if (sub.contains("commercial") || sub.contains("sweeper") || sub.contains("jingle")) continue;
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                    .setMediaId("RECENT_" + added + "_" + track.songId)
                    .setTitle(track.artist + " - " + track.title)
                    .setSubtitle(track.album.isEmpty() ? "NormeLia.com · RockEnEspanol.net" : track.album + " · RockEnEspanol.net")
                    .setDescription("NormeLia.com · RockEnEspanol.net");
            // Only URLs beginning with "http" (http and https) are handed to the client as an icon
            // URI; any other value falls back to the bundled bitmap.
            if (track.albumArtUrl != null && track.albumArtUrl.startsWith("http")) {
                builder.setIconUri(android.net.Uri.parse(track.albumArtUrl));
            } else if (defaultStationArt != null) {
                builder.setIconBitmap(defaultStationArt);
            }
            items.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
            added++;
            if (added >= 12) break;
        }
        return items;
    }

    /**
     * Swiping the app away keeps the service running while audio is playing or connecting;
     * otherwise the service stops and removes its notification.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (streamEngine != null && (streamEngine.isPlaying() || streamEngine.isConnecting())) {
            return;
        }
        stopAndDismiss();
    }

    @Override
    public void onDestroy() {
        // All pending handler work, including the poll, is removed first so nothing runs against
        // the objects released below. The engine is set to null so the public getters return their
        // defaults afterwards.
        mainHandler.removeCallbacksAndMessages(null);
        unregisterNoisyReceiver();
        releaseWifiLock();
        if (streamEngine != null) {
            streamEngine.release();
            streamEngine = null;
        }
        if (mediaSession != null) {
            // Errors from the session release are swallowed so the repository shutdown still runs.
            try {
                mediaSession.setActive(false);
                mediaSession.release();
            } catch (Exception ignored) {
            }
            mediaSession = null;
        }
        if (stationRepo != null) {
            stationRepo.shutdown();
            stationRepo = null;
        }
        super.onDestroy();
    }

    /**
     * Replays network state, playback state and any held ICY metadata into the new listener at
     * once, so a client that binds mid-playback is current without waiting for the next change.
     */
    public void addListener(@Nullable ServiceListener listener) {
        if (listener == null) return;
        listeners.add(listener);
        listener.onNetworkStateChanged(onlineState);
        listener.onPlaybackStateChanged(isPlaying(), isConnecting(), lastStatusLabel);
        if (activeIcyMetadata != null) {
            listener.onIcyMetadataSynced(activeIcyMetadata, activeIcyTransitionAtMs, lastAnchoredIcyRawTitle);
        }
    }

    public void removeListener(@Nullable ServiceListener listener) {
        if (listener == null) return;
        listeners.remove(listener);
    }

    @Nullable
    public StationApiRepository.NowPlayingPayload getLatestServerNowPlaying() {
        return latestServerNowPlaying;
    }

    /**
     * Goes foreground before asking the engine to start, so startForeground is called promptly
     * after startPlaybackAction even while the connection is still opening.
     */
    public void startPlayback() {
        if (streamEngine == null) return;
        ensureForegroundNotification();
        // An active session is what lets media buttons and lock-screen controls reach its
        // callback.
        if (mediaSession != null) mediaSession.setActive(true);
        streamEngine.startPlayback();
    }

    /**
     * Detaching instead of removing leaves the notification visible but dismissable, and it is
     * then rebuilt so its button switches to play.
     */
    public void pausePlayback() {
        if (streamEngine == null) return;
        streamEngine.stopPlayback(true);
        if (isForegroundActive) {
            stopForeground(STOP_FOREGROUND_DETACH);
            isForegroundActive = false;
            updateNotificationOnly();
        }
    }

    public void togglePlayPause() {
        if (streamEngine == null) return;
        // The engine's user-wants-play flag counts as playing, so a toggle while that flag is set
        // pauses even before audio flows.
        if (streamEngine.isUserWantsPlay() || streamEngine.isPlaying() || streamEngine.isConnecting()) {
            pausePlayback();
        } else {
            startPlayback();
        }
    }

    /**
     * Full teardown: stops audio, releases the lock, receiver and poll, removes the notification
     * and ends the service.
     */
    public void stopAndDismiss() {
        if (streamEngine != null) {
            streamEngine.stopPlayback(true);
        }
        releaseWifiLock();
        unregisterNoisyReceiver();
        mainHandler.removeCallbacks(bgMetadataPollRunnable);
        if (mediaSession != null) {
            // A final state is published before the session is deactivated, so clients still
            // connected to it see playback stop.
            publishMediaSessionState();
            mediaSession.setActive(false);
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        isForegroundActive = false;
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
        stopSelf();
    }

    public boolean isPlaying() {
        return streamEngine != null && streamEngine.isPlaying();
    }

    public boolean isConnecting() {
        return streamEngine != null && streamEngine.isConnecting();
    }

    public float getVolume() {
        if (streamEngine != null) return streamEngine.getVolume();
        // A fixed default is returned once the engine has been released.
        return 0.88f;
    }

    public void setVolume(float volume) {
        if (streamEngine != null) streamEngine.setVolume(volume);
    }

    public long getBufferedAheadMs() {
        return streamEngine != null ? streamEngine.getBufferedAheadMs() : 0L;
    }

    public long getLastStartupMs() {
        return streamEngine != null ? streamEngine.getLastStartupMs() : 0L;
    }

    /**
     * Fills the caller's array; returns false when there is no engine and otherwise whatever the
     * engine reports.
     */
    public boolean getCurrentSpectrumBands(@NonNull float[] outBands) {
        return streamEngine != null && streamEngine.getCurrentSpectrumBands(outBands);
    }

    public long getNextPendingTransitionEtaMs() {
        // -1 means no engine, which fails the etaMs >= 0 check in
        // applyIcyMetadataToCarAndLockScreen and pushes it to the fallback estimate.
        return streamEngine != null ? streamEngine.getNextPendingTransitionEtaMs() : -1L;
    }

    @Nullable
    public IcyLiveStreamEngine.IcyMetadata getNextPendingMetadata() {
        return streamEngine != null ? streamEngine.getNextPendingMetadata() : null;
    }

    public String getLastStatusLabel() {
        return lastStatusLabel;
    }

    /**
     * Blank inputs fall back to defaults and strings are trimmed. Clients are updated only when
     * the text changes, the duration moves by more than 1.5 s or the elapsed time moves by more
     * than 4 s; for example, an elapsed time that goes from 60000 to 63000 ms is a 3 s move, so it
     * is stored but not published.
     */
    public void updatePublishedMetadata(String title,
                                        String artist,
                                        String album,
                                        String artworkUrl,
                                        long durationMs,
                                        long elapsedMs) {
        String safeTitle = title == null || title.trim().isEmpty() ? "Viva Rock Radio En Vivo" : title.trim();
        String safeArtist = artist == null || artist.trim().isEmpty() ? "Viva Rock Radio" : artist.trim();
        String safeAlbum = album == null || album.trim().isEmpty() ? "NormeLia.com · RockEnEspanol.net" : album.trim();
        String safeArtworkUrl = artworkUrl == null ? "" : artworkUrl.trim();

        boolean textChanged = !safeTitle.equals(metaTitle)
                || !safeArtist.equals(metaArtist)
                || !safeAlbum.equals(metaAlbum)
                || Math.abs(durationMs - metaDurationMs) > 1500L
                || Math.abs(elapsedMs - metaElapsedMs) > 4000L;

        // Values are stored even when publishing is skipped, so each comparison is against the
        // previous call rather than the last published values.
        metaTitle = safeTitle;
        metaArtist = safeArtist;
        metaAlbum = safeAlbum;
        metaDurationMs = Math.max(0L, durationMs);
        metaElapsedMs = Math.max(0L, elapsedMs);

        // Artwork is handled apart from textChanged and is reloaded only when the URL differs from
        // the current one.
        if (!safeArtworkUrl.equals(metaArtworkUrl)) {
            metaArtworkUrl = safeArtworkUrl;
            loadArtworkForMediaSession(safeArtworkUrl);
        }

        if (textChanged) {
            publishMediaSessionMetadata();
            publishMediaSessionState();
            // Refreshing the root lets browse clients pick up the live item's new subtitle and
            // icon.
            notifyChildrenChanged(AUTO_ROOT_ID);
            if (isForegroundActive || isPlaying() || isConnecting()) {
                updateNotificationOnly();
            }
        }
    }

    /**
     * Builds the published metadata from ICY data, using the server track that matches the ICY
     * artist and title to supply album, artwork, duration and position.
     */
    private void applyIcyMetadataToCarAndLockScreen(@Nullable IcyLiveStreamEngine.IcyMetadata metadata) {
        if (metadata == null) return;
        StationApiRepository.NowPlayingPayload payload = latestServerNowPlaying;
        StationApiRepository.TrackSnapshot matched = StationApiRepository.findMatchingServerTrack(
                payload,
                metadata.artist,
                metadata.title);

        // Ad breaks publish a placeholder title with no artwork. The duration is the ICY value
        // when it exceeds 3 s, otherwise 30 s for house spots and 60 s for other breaks; for
        // example, adDurationSec 2.5 on a non-house break gives 60000 ms.
        if (metadata.isAdBreak) {
            long adDuration = metadata.adDurationSec > 3.0
                    ? Math.round(metadata.adDurationSec * 1000.0)
                    : (metadata.isHouseSpot ? 30000L : 60000L);
            updatePublishedMetadata(metadata.isHouseSpot
                            ? "Patrocinador Oficial · En Vivo"
                            : "Pausa Comercial · En Vivo",
                    "Viva Rock Radio",
                    "NormeLia.com · RockEnEspanol.net",
                    "",
                    adDuration,
                    0L);
            return;
        }

        // ICY artwork wins, and the matched server track's art is used only when the ICY value is
        // empty.
        String art = !metadata.artworkUrl.isEmpty()
                ? metadata.artworkUrl
                : (matched != null ? matched.albumArtUrl : "");
        // Server durations of 3 s or less are treated as unknown and become 0.
        long durationMs = matched != null && matched.durationSec > 3.0
                ? Math.round(matched.durationSec * 1000.0)
                : 0L;

        long elapsedMs = 0L;
        if (matched != null && matched.durationSec > 3.0) {
            // The preferred estimate is the duration minus the time until the next queued
            // transition; a 240 s track whose next title is due in 90 s gives an elapsed time of
            // 150000 ms.
            long etaMs = getNextPendingTransitionEtaMs();
            if (etaMs >= 0L && durationMs > etaMs) {
                elapsedMs = Math.max(0L, durationMs - etaMs);
            } else if (!metadata.isMidStreamTransition) {
                double lagSec = payload != null ? Math.max(0, payload.live365LagSec) : 0d;
                double playbackLeadSec = getBufferedAheadMs() / 1000d;
                double estimatedSec = Math.max(0d, matched.elapsedSec - (lagSec + playbackLeadSec));
                if (estimatedSec <= matched.durationSec) {
                    elapsedMs = Math.round(estimatedSec * 1000d);
                }
            }
        }

        String album = matched != null && !matched.album.isEmpty()
                ? matched.album + " · RockEnEspanol.net"
                : "NormeLia.com · RockEnEspanol.net";

        updatePublishedMetadata(
                metadata.title,
                metadata.artist,
                album,
                art,
                durationMs,
                elapsedMs);
    }

    /**
     * Any pending run is removed first so that repeated calls leave a single poll chain, and the
     * first fetch is posted immediately.
     */
    private void scheduleBgMetadataPoll() {
        mainHandler.removeCallbacks(bgMetadataPollRunnable);
        mainHandler.post(bgMetadataPollRunnable);
    }

    /**
     * On success, the payload is cached and the recent node is refreshed. With ICY metadata
     * present, the merge is re-run so the new payload can supply album, art and position; without
     * it, the server's current track is published directly. Errors are ignored, and the
     * already-scheduled next poll fetches again.
     */
    private void refreshServerMetadataForBackground() {
        if (stationRepo == null) return;
        stationRepo.fetchNowPlayingAsync(new StationApiRepository.DataCallback<StationApiRepository.NowPlayingPayload>() {
            @Override
            public void onSuccess(StationApiRepository.NowPlayingPayload data) {
                latestServerNowPlaying = data;
                notifyChildrenChanged(AUTO_NODE_RECENT);
                // Publishing is skipped if playback stopped while the request was in flight.
                if (activeIcyMetadata != null && (isPlaying() || isConnecting())) {
                    applyIcyMetadataToCarAndLockScreen(activeIcyMetadata);
                } else if (data != null && data.nowPlaying != null && (isPlaying() || isConnecting())) {
                    StationApiRepository.TrackSnapshot track = data.nowPlaying;
                    String sub = track.subcategory.toLowerCase(java.util.Locale.ROOT);
                    // Ad breaks and tracks whose subcategory contains commercial or sweeper are
                    // left out, so the previous title stays visible.
                    if (!track.live365AdBreak && !sub.contains("commercial") && !sub.contains("sweeper")) {
                        updatePublishedMetadata(track.title,
                                track.artist,
                                track.album.isEmpty() ? "NormeLia.com · RockEnEspanol.net" : track.album + " · RockEnEspanol.net",
                                track.albumArtUrl,
                                track.durationSec > 3.0 ? Math.round(track.durationSec * 1000.0) : 0L,
                                track.elapsedSec > 0.0 ? Math.round(track.elapsedSec * 1000.0) : 0L);
                    }
                }
            }

            @Override
            public void onError(String message) {
            }
        });
    }

    /**
     * An empty URL or a missing repository resets to the station art synchronously, without a
     * load.
     */
    private void loadArtworkForMediaSession(String artworkUrl) {
        if (artworkUrl == null || artworkUrl.isEmpty() || stationRepo == null) {
            metaArtworkBitmap = defaultStationArt;
            publishMediaSessionMetadata();
            if (isForegroundActive) updateNotificationOnly();
            return;
        }
        stationRepo.loadImageAsync(artworkUrl, 512, bmp -> {
            // A result whose URL is no longer current is dropped, so a slow earlier load cannot
            // replace newer artwork.
            if (!artworkUrl.equals(metaArtworkUrl)) return;
            metaArtworkBitmap = bmp != null ? bmp : defaultStationArt;
            publishMediaSessionMetadata();
            if (isForegroundActive) updateNotificationOnly();
        });
    }

    /**
     * Every play-style callback starts the same live stream; the media id and the search query are
     * not used.
     */
    private void initMediaSession() {
        mediaSession = new MediaSessionCompat(this, "NormeLiaSession");
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                startPlayback();
            }

            @Override
            public void onPause() {
                pausePlayback();
            }

            @Override
            public void onStop() {
                stopAndDismiss();
            }

            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                startPlayback();
            }

            @Override
            public void onPlayFromSearch(String query, Bundle extras) {
                startPlayback();
            }
        });
        mediaSession.setSessionActivity(buildContentPendingIntent());
        // setSessionToken hands the session token to MediaBrowserServiceCompat, so connected
        // browse clients can control this session.
        setSessionToken(mediaSession.getSessionToken());
        publishMediaSessionMetadata();
        publishMediaSessionState();
    }

    /**
     * The title becomes "artist - title" unless the artist is empty, equals the default artist
     * string, or already begins the title (case-insensitive); for example, artist "Band" with
     * title "Band - Song" keeps "Band - Song" rather than doubling the artist.
     */
    private void publishMediaSessionMetadata() {
        if (mediaSession == null) return;
        String safeTitle = metaTitle;
        String safeArtist = metaArtist == null ? "" : metaArtist.trim();
        String displayTitle = (safeArtist.isEmpty()
                || "Viva Rock Radio".equalsIgnoreCase(safeArtist)
                || safeTitle.toLowerCase(java.util.Locale.ROOT).startsWith(safeArtist.toLowerCase(java.util.Locale.ROOT)))
                ? safeTitle
                : safeArtist + " - " + safeTitle;

        // The artist and subtitle slots carry the fixed site line, so the track artist appears
        // only inside the display title.
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, AUTO_NODE_LIVE)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, displayTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "NormeLia.com · RockEnEspanol.net")
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, metaAlbum)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, "NormeLia.com · RockEnEspanol.net")
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, displayTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "NormeLia.com · RockEnEspanol.net")
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, "NormeLia.com · RockEnEspanol.net");
        // Durations of 3000 ms or less are left out, marking the stream as having no known length.
        if (metaDurationMs > 3000L) {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, metaDurationMs);
        }
        Bitmap art = metaArtworkBitmap != null ? metaArtworkBitmap : defaultStationArt;
        if (art != null) {
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, art);
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, art);
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, art);
        }
        mediaSession.setMetadata(builder.build());
    }

    /**
     * Playing reports speed 1 so clients can advance the position themselves, while connecting and
     * idle report speed 0. The position is elapsed capped at duration, or unknown when the
     * duration is 3000 ms or less, and the same six actions are advertised in every state.
     */
    private void publishMediaSessionState() {
        if (mediaSession == null) return;
        int state;
        float playbackSpeed = 0f;
        if (isPlaying()) {
            state = PlaybackStateCompat.STATE_PLAYING;
            playbackSpeed = 1f;
        } else if (isConnecting()) {
            state = PlaybackStateCompat.STATE_CONNECTING;
        } else {
            state = PlaybackStateCompat.STATE_PAUSED;
        }
        long position = metaDurationMs > 3000L
                ? Math.min(metaDurationMs, metaElapsedMs)
                : PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
        PlaybackStateCompat pbState = new PlaybackStateCompat.Builder()
                .setActions(
                        PlaybackStateCompat.ACTION_PLAY
                                | PlaybackStateCompat.ACTION_PAUSE
                                | PlaybackStateCompat.ACTION_PLAY_PAUSE
                                | PlaybackStateCompat.ACTION_STOP
                                | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                                | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH)
                .setState(state, position, playbackSpeed)
                .build();
        mediaSession.setPlaybackState(pbState);
    }

    /**
     * Low importance keeps the ongoing notification silent, and public lock-screen visibility
     * shows the controls without unlocking.
     */
    private void createNotificationChannel() {
        if (notificationManager == null) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Viva Rock Radio En Vivo",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Reproducción en segundo plano y controles en pantalla de bloqueo / auto");
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * The clear-top and single-top flags bring back an existing activity instead of stacking a new
     * one; the intent is immutable.
     */
    private PendingIntent buildContentPendingIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(
                this,
                100,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Separate request codes (101, 102) keep the two button PendingIntents distinct, and
     * FLAG_UPDATE_CURRENT swaps the extras when play turns into pause.
     */
    private PendingIntent buildServiceActionIntent(String action, int requestCode) {
        Intent intent = new Intent(this, RadioPlaybackService.class);
        intent.setAction(action);
        return PendingIntent.getService(
                this,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The first button switches between pause and play with the active state and sends the
     * matching action back to onStartCommand, and the second stops. Both buttons show in compact
     * view at indices 0 and 1, and the notification is ongoing only while active, so it can be
     * swiped away when paused.
     */
    private Notification buildMediaNotification() {
        boolean active = isPlaying() || isConnecting();
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);

        int actionIcon = active ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
        String actionLabel = active ? "Pausar" : "Escuchar";
        String actionIntentType = active ? ACTION_PAUSE : ACTION_PLAY;
        Notification.Action playPauseAction = new Notification.Action.Builder(
                actionIcon,
                actionLabel,
                buildServiceActionIntent(actionIntentType, 101)).build();

        Notification.Action stopAction = new Notification.Action.Builder(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Detener",
                buildServiceActionIntent(ACTION_STOP, 102)).build();

        Notification.MediaStyle mediaStyle = new Notification.MediaStyle()
                .setShowActionsInCompactView(0, 1);
        // The compat token wraps a platform MediaSession.Token, and linking it ties the
        // notification's controls to the session.
        if (mediaSession != null && mediaSession.getSessionToken() != null
                && mediaSession.getSessionToken().getToken() instanceof MediaSession.Token) {
            mediaStyle.setMediaSession((MediaSession.Token) mediaSession.getSessionToken().getToken());
        }

        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(metaTitle)
                .setContentText(metaArtist)
                .setSubText("NormeLia.com · RockEnEspanol.net")
                .setContentIntent(buildContentPendingIntent())
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setOngoing(active)
                .addAction(playPauseAction)
                .addAction(stopAction)
                .setStyle(mediaStyle);

        Bitmap art = metaArtworkBitmap != null ? metaArtworkBitmap : defaultStationArt;
        if (art != null) {
            builder.setLargeIcon(art);
        }
        return builder.build();
    }

    /**
     * Declares the media-playback foreground type on Q and later. If startForeground throws, the
     * notification is still posted through notify and isForegroundActive keeps its previous value.
     */
    private void ensureForegroundNotification() {
        Notification notification = buildMediaNotification();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            isForegroundActive = true;
        } catch (Exception exception) {
            Log.e(TAG, "startForeground failed: " + exception.getMessage());
            updateNotificationOnly();
        }
    }

    /**
     * Errors from notify are swallowed, so a failed refresh does not interrupt the state handling
     * that called it.
     */
    private void updateNotificationOnly() {
        if (notificationManager == null) return;
        try {
            notificationManager.notify(NOTIFICATION_ID, buildMediaNotification());
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses low-latency mode on Q and later and high-performance mode before it. Because the lock
     * is not reference-counted, one release undoes any number of acquires, which matches the
     * isHeld checks below.
     */
    private void initWifiLock() {
        try {
            android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return;
            int lockMode;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                lockMode = android.net.wifi.WifiManager.WIFI_MODE_FULL_LOW_LATENCY;
            } else {
                lockMode = android.net.wifi.WifiManager.WIFI_MODE_FULL_HIGH_PERF;
            }
            wifiLock = wm.createWifiLock(lockMode, "NormeLia:LiveStreamWifiLock");
            wifiLock.setReferenceCounted(false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Acquires only when the lock is not already held; exceptions are swallowed so playback
     * proceeds without the lock.
     */
    private void acquireWifiLock() {
        try {
            if (wifiLock != null && !wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Releases only a held lock, so calling this while idle is harmless.
     */
    private void releaseWifiLock() {
        try {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The flag prevents double registration. RECEIVER_NOT_EXPORTED is passed on Tiramisu and
     * later, where the flag is accepted.
     */
    private void registerNoisyReceiver() {
        if (noisyReceiverRegistered) return;
        try {
            IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(becomingNoisyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(becomingNoisyReceiver, filter);
            }
            noisyReceiverRegistered = true;
        } catch (Exception ignored) {
        }
    }

    /**
     * The flag is cleared even if unregisterReceiver throws, so a later registerNoisyReceiver call
     * is not blocked.
     */
    private void unregisterNoisyReceiver() {
        if (!noisyReceiverRegistered) return;
        try {
            unregisterReceiver(becomingNoisyReceiver);
        } catch (Exception ignored) {
        }
        noisyReceiverRegistered = false;
    }
}

/*
 * Builds a small tappable cast pill and ties it to the Cast framework's session manager, so the
 * host activity can place the pill, forward lifecycle calls and push now-playing text. The
 * constructor looks up the shared CastContext, and if that returns null or throws, cast stays
 * marked unavailable and only the fallback dialog is offered. onResume registers the session
 * listener and onPause removes it, so session events arrive only between those calls. Session
 * callbacks update activeSession, repaint the pill, notify the host and load the live stream onto
 * the receiver, while updateNowPlaying caches metadata and reloads only when the key in
 * lastSentCastKey changes.
 */
package com.normelia.radio;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.mediarouter.app.MediaRouteControllerDialog;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

/**
 * Phone-side Google Cast controller for Viva Rock.
 *
 * Shows a cast pill, handles the cast session and can send the live audio + Now Playing
 * metadata to Chromecast/Cast-enabled Smart TVs.
 *
 * Falls back safely when Google Play Services Cast isn't available.
 */
public final class CastDeviceController {
    /**
     * Artwork used whenever the supplied URL is missing or does not start with "http", and added
     * as a second image on the receiver when different artwork is shown first.
     */
    private static final String DEFAULT_ARTWORK_URL = "https://station-one.example/assets/img/logo-512.png";

    /**
     * Every load request uses this one live stream; metadata updates reload the same stream with
     * new metadata.
     */
    private static final String LIVE_CAST_STREAM_URL = "https://streaming.live365.com/a21096";

    /**
     * Called with the device's friendly name (or "Smart TV") when a session starts or resumes, and
     * with an empty name when one ends or fails to start.
     */
    public interface CastHostCallback {
        void onCastSessionActiveChanged(boolean active, String deviceName);
    }

    private final AppCompatActivity activity;
    private final CastHostCallback callback;
    private final LinearLayout pillContainer;
    private final TextView castPillView;

    /**
     * Stays null when the Cast framework could not be initialised; every use below is null-checked
     * or inside a try.
     */
    private CastContext castContext;
    private SessionManager sessionManager;
    /**
     * Read from the session manager at construction and on resume, replaced by listener callbacks,
     * and set to null after an end or a failure.
     */
    private CastSession activeSession;
    private MediaRouteButton hiddenMediaRouteBtn;
    /**
     * True only when getSharedInstance returned a non-null context without throwing; it gates the
     * route scan in openCastChooser.
     */
    private boolean castAvailable = false;
    /**
     * These defaults reach the receiver until updateNowPlaying supplies non-blank values.
     */
    private String lastTitle = "Viva Rock Radio En Vivo";
    private String lastArtist = "Rock en Español 24/7 · ¡Yo Soy Viva Rock!";
    private String lastAlbum = "station-one.example · station-two.example";
    private String lastArtUrl = DEFAULT_ARTWORK_URL;
    /**
     * Holds artist, title and artwork of the last load handed to the receiver; it is cleared on
     * session start and end.
     */
    private String lastSentCastKey = "";

    /**
     * The pill is built before touching the Cast framework, so the view exists even when Cast
     * fails to initialise.
     */
    public CastDeviceController(AppCompatActivity activity, CastHostCallback callback) {
        this.activity = activity;
        this.callback = callback;

        pillContainer = new LinearLayout(activity);
        pillContainer.setOrientation(LinearLayout.HORIZONTAL);
        pillContainer.setGravity(Gravity.CENTER_VERTICAL);

        castPillView = new TextView(activity);
        castPillView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        castPillView.setTypeface(Typeface.DEFAULT_BOLD);
        castPillView.setPadding(dp(10), dp(5), dp(10), dp(5));
        castPillView.setOnClickListener(v -> openCastChooser());
        pillContainer.addView(castPillView);

        try {
            castContext = CastContext.getSharedInstance(activity);
            if (castContext != null) {
                sessionManager = castContext.getSessionManager();
                activeSession = sessionManager.getCurrentCastSession();
                castAvailable = true;
                hiddenMediaRouteBtn = new MediaRouteButton(activity);
                CastButtonFactory.setUpMediaRouteButton(activity.getApplicationContext(), hiddenMediaRouteBtn);
            }
        } catch (Throwable ignored) {
            castAvailable = false;
        }
        // An already connected session found above shows its device name right away.
        updatePillUi();
    }

    public LinearLayout getCastPillContainer() {
        return pillContainer;
    }

    /**
     * Needs both a session object and a live connection, so a session object kept after a
     * disconnect reports false.
     */
    public boolean isCasting() {
        return activeSession != null && activeSession.isConnected();
    }

    /**
     * Re-reading the current session catches changes made while the listener was detached in
     * onPause.
     */
    public void onResume() {
        if (sessionManager != null) {
            try {
                sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
                activeSession = sessionManager.getCurrentCastSession();
            } catch (Throwable ignored) {
            }
        }
        updatePillUi();
    }

    public void onPause() {
        if (sessionManager != null) {
            try {
                sessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Only the idle label comes from AppLang.t; the connected label shows the device name.
     */
    public void applyLanguage() {
        updatePillUi();
    }

    /**
     * Blank title, artist or album keep the previous value, but artwork resets to the default
     * unless the trimmed URL starts with "http", so a null artworkUrl replaces an earlier custom
     * image. While casting, an update that changes only the album matches the last sent key and is
     * not sent.
     */
    public void updateNowPlaying(String title, String artist, String album, String artworkUrl) {
        if (title != null && !title.trim().isEmpty()) lastTitle = title.trim();
        if (artist != null && !artist.trim().isEmpty()) lastArtist = artist.trim();
        if (album != null && !album.trim().isEmpty()) lastAlbum = album.trim();
        if (artworkUrl != null && artworkUrl.trim().startsWith("http")) lastArtUrl = artworkUrl.trim();
        else lastArtUrl = DEFAULT_ARTWORK_URL;

        if (isCasting()) {
            loadLiveStreamToCast(false);
        }
    }

    /**
     * Tries three interfaces in turn: the controller dialog when already connected, the route
     * chooser when an enabled non-default route matches the merged selector, and otherwise a
     * two-item dialog. A dialog that throws falls through to the next.
     */
    public void openCastChooser() {
        if (activity.isFinishing() || activity.isDestroyed()) return;

        // Si ya hay una sesión activa, mostrar directamente el diálogo de control.
        if (isCasting()) {
            try {
                MediaRouteControllerDialog dialog = new MediaRouteControllerDialog(activity);
                dialog.show();
                return;
            } catch (Throwable ignored) {}
        }

        MediaRouteSelector selector = null;
        boolean hasDiscoverableRoute = false;
        if (castAvailable && castContext != null) {
            try {
                selector = castContext.getMergedSelector();
                if (selector != null) {
                    MediaRouter router = MediaRouter.getInstance(activity);
                    for (MediaRouter.RouteInfo route : router.getRoutes()) {
                        // The default route is the phone's own output, so it never counts; one
                        // enabled matching route ends the scan.
                        if (route.isDefault()) continue;
                        if (route.isEnabled() && route.matchesSelector(selector)) {
                            hasDiscoverableRoute = true;
                            break;
                        }
                    }
                }
            } catch (Throwable ignored) {}
        }
        // Sin destino encontrado no se conserva el selector.
        if (!hasDiscoverableRoute) selector = null;

        if (hasDiscoverableRoute && selector != null) {
            try {
                MediaRouteChooserDialog dialog = new MediaRouteChooserDialog(activity);
                dialog.setRouteSelector(selector);
                dialog.show();
                return;
            } catch (Throwable ignored) {}
        }

        // Fallback informativo: si Cast no encuentra destinos, ofrecemos opciones de conexión inalámbrica nativa.
        final MediaRouteSelector finalSelector = selector;
        String[] options = new String[]{
                AppLang.t(activity, "📺 Buscar Chromecast / Google TV / Nest Hub", "📺 Scan Chromecast / Google TV / Nest Hub"),
                AppLang.t(activity, "🖥️ Pantalla Inalámbrica / Smart View / TV", "🖥️ Wireless Display / Smart View / Smart TV")
        };
        new AlertDialog.Builder(activity)
                .setTitle(AppLang.t(activity, "Transmitir Viva Rock Radio a TV / Pantalla", "Cast Viva Rock Radio to Smart TV / Display"))
                .setItems(options, (dialog, which) -> {
                    // Item 0 reopens the chooser only when a selector survived, which happens only
                    // if the direct chooser above threw; in every other case both items lead to
                    // the system cast settings.
                    if (which == 0 && finalSelector != null) {
                        try {
                            MediaRouteChooserDialog chooser = new MediaRouteChooserDialog(activity);
                            chooser.setRouteSelector(finalSelector);
                            chooser.show();
                            return;
                        } catch (Throwable ignored) {}
                    }
                    openSystemWirelessCastSettings();
                })
                .setNegativeButton(AppLang.t(activity, "Cerrar", "Close"), null)
                .show();
    }

    /**
     * If no activity resolves the action, startActivity throws and the toast suggests sharing one
     * Wi-Fi network instead.
     */
    private void openSystemWirelessCastSettings() {
        try {
            Intent intent = new Intent("android.settings.CAST_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, AppLang.t(activity,
                    "Conecta tu teléfono y tu Smart TV al mismo Wi-Fi para transmitir.",
                    "Connect your phone and Smart TV to the same Wi-Fi network to cast."),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * forceStart skips the duplicate check, so a newly started session always receives the stream.
     */
    private void loadLiveStreamToCast(boolean forceStart) {
        if (!isCasting()) return;
        // The album is left out, so after sending "Artist|Song|art" a call with the same three
        // values but a new album returns early.
        String castKey = lastArtist + "|" + lastTitle + "|" + lastArtUrl;
        if (!forceStart && castKey.equals(lastSentCastKey)) return;

        try {
            RemoteMediaClient remoteMediaClient = activeSession.getRemoteMediaClient();
            // Returning here leaves lastSentCastKey unchanged, so the next call tries again.
            if (remoteMediaClient == null) return;

            MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
            metadata.putString(MediaMetadata.KEY_TITLE, lastTitle);
            metadata.putString(MediaMetadata.KEY_ARTIST, lastArtist);
            metadata.putString(MediaMetadata.KEY_ALBUM_TITLE, lastAlbum);
            // Current artwork comes first; the default logo is appended only when it differs, so
            // the list never holds the same URL twice.
            metadata.addImage(new WebImage(Uri.parse(lastArtUrl)));
            if (!DEFAULT_ARTWORK_URL.equals(lastArtUrl)) {
                metadata.addImage(new WebImage(Uri.parse(DEFAULT_ARTWORK_URL)));
            }

            MediaInfo mediaInfo = new MediaInfo.Builder(LIVE_CAST_STREAM_URL)
                    .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                    .setContentType("audio/mpeg")
                    .setMetadata(metadata)
                    .build();

            MediaLoadRequestData loadRequest = new MediaLoadRequestData.Builder()
                    .setMediaInfo(mediaInfo)
                    .setAutoplay(true)
                    .build();
            remoteMediaClient.load(loadRequest);
            // Recorded only after load() returns without throwing, so a failed attempt is retried
            // on the next update.
            lastSentCastKey = castKey;
        } catch (Throwable ignored) {
        }
    }

    private void updatePillUi() {
        if (isCasting()) {
            String device = getDeviceName(activeSession);
            // Names over 14 characters become 13 characters plus an ellipsis, e.g. a 20-character
            // name shows as 14.
            if (device.length() > 14) device = device.substring(0, 13) + "…";
            castPillView.setText("📺 " + device);
            castPillView.setTextColor(Color.parseColor("#042F2E"));
            castPillView.setBackground(makeRoundedBg(Color.parseColor("#2DD4BF"), dp(16), dp(1), Color.parseColor("#5EEAD4")));
        } else {
            castPillView.setText(AppLang.t(activity, "📺 TV", "📺 Cast"));
            castPillView.setTextColor(Color.parseColor("#67E8F9"));
            castPillView.setBackground(makeRoundedBg(Color.parseColor("#0F172A"), dp(16), dp(1), Color.parseColor("#0891B2")));
        }
    }

    /**
     * Returns "Smart TV" when the session, the device or its friendly name is null, or when
     * reading them throws.
     */
    private String getDeviceName(CastSession session) {
        try {
            if (session != null && session.getCastDevice() != null && session.getCastDevice().getFriendlyName() != null) {
                return session.getCastDevice().getFriendlyName();
            }
        } catch (Throwable ignored) {}
        return "Smart TV";
    }

    /**
     * Start forces a load while resume loads only if the key changed, so resuming with unchanged
     * metadata does not restart playback. A resume failure clears the session and repaints without
     * notifying the host.
     */
    private final SessionManagerListener<CastSession> sessionListener = new SessionManagerListener<CastSession>() {
        @Override public void onSessionStarted(CastSession session, String sessionId) {
            activeSession = session;
            // Cleared before the forced load, so the key ends up matching what this session was
            // sent.
            lastSentCastKey = "";
            String name = getDeviceName(session);
            updatePillUi();
            if (callback != null) callback.onCastSessionActiveChanged(true, name);
            loadLiveStreamToCast(true);
        }
        @Override public void onSessionStartFailed(CastSession session, int error) {
            activeSession = null;
            updatePillUi();
            if (callback != null) callback.onCastSessionActiveChanged(false, "");
        }
        @Override public void onSessionEnding(CastSession session) {}
        @Override public void onSessionEnded(CastSession session, int error) {
            activeSession = null;
            lastSentCastKey = "";
            updatePillUi();
            if (callback != null) callback.onCastSessionActiveChanged(false, "");
        }
        @Override public void onSessionResumed(CastSession session, boolean wasSuspended) {
            activeSession = session;
            String name = getDeviceName(session);
            updatePillUi();
            if (callback != null) callback.onCastSessionActiveChanged(true, name);
            loadLiveStreamToCast(false);
        }
        @Override public void onSessionResumeFailed(CastSession session, int error) {
            activeSession = null;
            updatePillUi();
        }
        @Override public void onSessionSuspended(CastSession session, int reason) {}
        @Override public void onSessionResuming(CastSession session, String sessionId) {}
        @Override public void onSessionStarting(CastSession session) {}
    };

    /**
     * Converts dp to pixels with rounding, e.g. dp(10) at density 2.75 gives 27.5, rounded to 28.
     */
    private int dp(int v) {
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }

    private GradientDrawable makeRoundedBg(int color, int radius, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        // A stroke width of zero or less leaves the shape without a border.
        if (strokeWidth > 0) drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }
}

/*
 * Full-screen profile of one track, built in code over a host Activity: cover art, title, artist,
 * album, subcategory and duration, a button that opens the jukebox searching the track, and
 * outbound links (stores, the site's artist and album pages) built from the music affiliates
 * config, with its disclosure when affiliate tags are active.
 */
package com.normelia.radio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Track profile dialog opened from the cover art. */
public final class MusicProfileDialog {

    /**
     * Opaque ARGB colours (top byte 0xFF). COLOR_CARD fills buttons and the cover placeholder,
     * COLOR_BORDER strokes the outlines, COLOR_AMBER marks the artist line and COLOR_MUTED is used
     * for details, labels and the disclosure.
     */
    private static final int COLOR_BG = 0xFF0D0D16;
    private static final int COLOR_CARD = 0xFF1E1E30;
    private static final int COLOR_BORDER = 0xFF2E2E48;
    private static final int COLOR_CRIMSON = 0xFFFF1E56;
    private static final int COLOR_AMBER = 0xFFF59E0B;
    private static final int COLOR_TEXT = 0xFFF8FAFC;
    private static final int COLOR_MUTED = 0xFF94A3B8;

    /** Receives the "artist title" query the jukebox should open with. */
    public interface RequestCallback {
        /**
         * Called only from the request button, after the dialog has closed, with the trimmed
         * artist and title joined by one space.
         */
        void onRequest(String query);
    }

    private final Activity activity;
    private final StationApiRepository stationRepo;
    private final RequestCallback requestCallback;

    private MonetizationRepository.AdMobConfig adMobConfig;
    /** Replaced by updateMonetization; until then the untagged default builds the links. */
    private MonetizationRepository.MusicAffiliatesConfig affiliates =
            MonetizationRepository.MusicAffiliatesConfig.defaultConfig();

    /**
     * Null when no dialog is up. It is cleared by dismiss, and by a dialog's own dismiss listener
     * only while the field still holds that dialog.
     */
    private Dialog dialog;
    /**
     * The track and ad-break flag come from the last show. renderLinks reads them, so a later
     * updateMonetization can rebuild the links for the track on screen.
     */
    private StationApiRepository.TrackSnapshot currentTrack;
    private boolean currentAdBreak;
    /**
     * The parent that renderLinks refills. dismiss sets it to null, so a config update after
     * closing builds nothing.
     */
    private LinearLayout linksContainer;

    public MusicProfileDialog(Activity activity, StationApiRepository stationRepo, RequestCallback requestCallback) {
        this.activity = activity;
        this.stationRepo = stationRepo;
        this.requestCallback = requestCallback;
    }

    /**
     * A null affiliates config keeps the current one. Only the links section is rebuilt, and only
     * while a dialog for a track is showing.
     */
    public void updateMonetization(MonetizationRepository.AdMobConfig adMobConfig,
                                   MonetizationRepository.MusicAffiliatesConfig musicAffiliates) {
        this.adMobConfig = adMobConfig;
        if (musicAffiliates != null) affiliates = musicAffiliates;
        if (dialog != null && dialog.isShowing() && currentTrack != null) renderLinks();
    }

    /**
     * Opens the profile of track. While an ad break is on air the track is not a song, so the
     * request button and the outbound links are left out.
     */
    public void show(StationApiRepository.TrackSnapshot track, boolean adBreakActive) {
        // Closes any earlier dialog first, so only one is up. This also drops the old
        // linksContainer before buildContent makes a new one.
        dismiss();
        if (track == null) return;
        currentTrack = track;
        // Either the caller or the track itself can flag the ad break.
        currentAdBreak = adBreakActive || track.live365AdBreak;

        // The dialog field is assigned before buildContent runs, so the image callback there
        // captures this new dialog as its owner.
        dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);

        FrameLayout root = new FrameLayout(activity);
        // About 70% opaque (0xB3 of 0xFF), so the screen behind shows dimly through the backdrop.
        root.setBackgroundColor(0xB305050A);
        root.setPadding(dp(12), dp(14), dp(12), dp(14));
        // Tapping the dimmed backdrop around the card closes the dialog.
        root.setOnClickListener(v -> dismiss());

        ScrollView scroll = new ScrollView(activity);
        scroll.setBackground(rounded(COLOR_BG, dp(18), dp(1), COLOR_BORDER));
        // A clickable card consumes its own taps, so only the dimmed margin dismisses.
        scroll.setClickable(true);
        scroll.addView(buildContent(track));
        // The height wraps the content and is centred. A short profile sits as a centred card, and
        // a long one is limited to the padded root and scrolls.
        root.addView(scroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        dialog.setContentView(root);

        // getWindow can return null, so the transparent full-screen layout is applied only when a
        // window exists.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // A replaced dialog's dismiss listener can run after the field already holds the next
        // dialog. Comparing against the captured instance stops it from clearing the newer one.
        final Dialog shown = dialog;
        dialog.setOnDismissListener(d -> {
            if (dialog == shown) dialog = null;
        });
        dialog.show();
    }

    /**
     * Can be called when nothing is showing. Any exception from dismissing is swallowed, and both
     * fields are cleared either way.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            try { dialog.dismiss(); } catch (Exception ignored) { }
        }
        dialog = null;
        linksContainer = null;
    }

    /**
     * Builds the rows top to bottom: header, cover, title, artist, optional details, request
     * button, then links. currentTrack and currentAdBreak must already be set, because the request
     * button and renderLinks read them.
     */
    private LinearLayout buildContent(StationApiRepository.TrackSnapshot track) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(14), dp(16), dp(16));

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView heading = text(AppLang.t(activity, "Perfil musical", "Music profile"), 18f, COLOR_TEXT, true);
        header.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView closeBtn = text(AppLang.t(activity, "\u2715 Cerrar", "\u2715 Close"), 12.5f, COLOR_TEXT, true);
        closeBtn.setPadding(dp(12), dp(7), dp(12), dp(7));
        closeBtn.setBackground(rounded(COLOR_CARD, dp(10), dp(1), COLOR_BORDER));
        closeBtn.setOnClickListener(v -> dismiss());
        header.addView(closeBtn);
        content.addView(header);

        final ImageView cover = new ImageView(activity);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The launcher icon stays in place until the album art arrives, or for good if the load
        // gives no bitmap.
        cover.setImageResource(R.mipmap.ic_launcher);
        cover.setBackground(rounded(COLOR_CARD, dp(14), 0, 0));
        // Clips the square crop to the rounded background, so the art gets round corners.
        cover.setClipToOutline(true);
        LinearLayout.LayoutParams coverLp = new LinearLayout.LayoutParams(dp(220), dp(220));
        coverLp.gravity = Gravity.CENTER_HORIZONTAL;
        coverLp.topMargin = dp(14);
        coverLp.bottomMargin = dp(12);
        content.addView(cover, coverLp);
        final Dialog owner = dialog;
        // Asks for a 512 px image. The callback checks the owner because it can arrive after the
        // user has closed or replaced the dialog.
        stationRepo.loadImageAsync(track.albumArtUrl, 512, bitmap -> {
            // A late image for a closed or replaced dialog is dropped.
            if (bitmap != null && dialog == owner && owner.isShowing()) cover.setImageBitmap(bitmap);
        });

        // A missing or blank title or artist shows as an em dash, so the row always appears.
        content.addView(text(orDash(track.title), 20f, COLOR_TEXT, true));
        content.addView(text(orDash(track.artist), 15f, COLOR_AMBER, true));
        addDetail(content, AppLang.t(activity, "\u00c1lbum", "Album"), track.album);
        addDetail(content, AppLang.t(activity, "G\u00e9nero", "Genre"), track.subcategory);
        // A duration of zero or less counts as unknown and gets no row.
        if (track.durationSec > 0) {
            addDetail(content, AppLang.t(activity, "Duraci\u00f3n", "Duration"),
                    StationApiRepository.formatDuration(track.durationSec));
        }

        if (!currentAdBreak) {
            Button requestBtn = button(AppLang.t(activity, "\ud83c\udfb5 Pedir esta canci\u00f3n", "\ud83c\udfb5 Request this song"),
                    COLOR_CRIMSON, v -> {
                        // Requires a non-null artist and title. For example, " Foo " and "Bar"
                        // give "Foo Bar", and an empty artist with "Bar" gives "Bar" because of
                        // the outer trim.
                        String query = (track.artist.trim() + " " + track.title.trim()).trim();
                        // Closes the profile before handing over the query, so the jukebox opens
                        // with the dialog gone.
                        dismiss();
                        if (requestCallback != null) requestCallback.onRequest(query);
                    });
            LinearLayout.LayoutParams reqLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            reqLp.topMargin = dp(14);
            content.addView(requestBtn, reqLp);
        }

        linksContainer = new LinearLayout(activity);
        linksContainer.setOrientation(LinearLayout.VERTICAL);
        content.addView(linksContainer);
        renderLinks();
        return content;
    }

    /**
     * Clears and refills the container each time, so repeated calls from updateMonetization leave
     * only one set of links.
     */
    private void renderLinks() {
        if (linksContainer == null) return;
        linksContainer.removeAllViews();
        StationApiRepository.TrackSnapshot track = currentTrack;
        // Hidden during an ad break, or when both artist and title are blank and there is nothing
        // to search for.
        if (currentAdBreak || track == null || (track.artist.trim().isEmpty() && track.title.trim().isEmpty())) {
            linksContainer.setVisibility(View.GONE);
            return;
        }
        linksContainer.setVisibility(View.VISIBLE);
        String query = (track.artist.trim() + " " + track.title.trim()).trim();

        TextView label = text(AppLang.t(activity, "Escuchar y comprar", "Listen and buy"), 13f, COLOR_MUTED, true);
        label.setPadding(0, dp(16), 0, dp(6));
        linksContainer.addView(label);
        // The three store links always appear and are built from the current affiliates config.
        // The site profile links need a non-blank artist, and the album link also needs a
        // non-blank album.
        addLink("Amazon MP3", affiliates.buildAmazonMp3Url(query));
        addLink(AppLang.t(activity, "Vinilo / CD", "Vinyl / CD"), affiliates.buildAmazonVinylUrl(query));
        addLink("Apple Music", affiliates.buildAppleMusicUrl(query));
        if (!track.artist.trim().isEmpty()) {
            addLink(AppLang.t(activity, "Perfil del artista", "Artist profile"),
                    MonetizationRepository.MusicAffiliatesConfig.buildArtistProfileWebUrl(track.artist));
            if (!track.album.trim().isEmpty()) {
                addLink(AppLang.t(activity, "Perfil del \u00e1lbum", "Album profile"),
                        MonetizationRepository.MusicAffiliatesConfig.buildAlbumProfileWebUrl(track.artist, track.album));
            }
        }
        // The disclosure is added only when the config reports active tags, so the untagged
        // default shows links without it.
        if (affiliates.hasActiveTags()) {
            TextView disclosure = text(affiliates.disclosureText, 11f, COLOR_MUTED, false);
            disclosure.setPadding(0, dp(8), 0, 0);
            linksContainer.addView(disclosure);
        }
    }

    private void addLink(String label, String url) {
        // Appends an outward arrow to the label. The URL is captured when the button is built, so
        // a config change needs renderLinks to take effect.
        Button btn = button(label + "  \u2197", COLOR_CARD, v -> openUrl(url));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(6);
        linksContainer.addView(btn, lp);
    }

    private void openUrl(String url) {
        // A null or blank URL does nothing. If startActivity throws, for example because no app
        // handles the link, the exception is swallowed.
        if (url == null || url.trim().isEmpty()) return;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim())));
        } catch (Exception ignored) { }
    }

    private void addDetail(LinearLayout parent, String label, String value) {
        // Blank or null values add no row, so optional fields just disappear.
        if (value == null || value.trim().isEmpty()) return;
        TextView tv = text(label + ": " + value.trim(), 13.5f, COLOR_MUTED, false);
        tv.setPadding(0, dp(4), 0, 0);
        parent.addView(tv);
    }

    private static String orDash(String value) {
        return value == null || value.trim().isEmpty() ? "\u2014" : value.trim();
    }

    private TextView text(String value, float sp, int color, boolean bold) {
        TextView tv = new TextView(activity);
        tv.setText(value);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(color);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        return tv;
    }

    private Button button(String label, int bgColor, View.OnClickListener listener) {
        Button btn = new Button(activity);
        btn.setText(label);
        btn.setAllCaps(false);
        // Both minimum heights are zeroed, so the 10 dp vertical padding alone sets the button
        // height.
        btn.setMinimumHeight(0);
        btn.setMinHeight(0);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setTextColor(COLOR_TEXT);
        btn.setPadding(dp(12), dp(10), dp(12), dp(10));
        btn.setBackground(rounded(bgColor, dp(10), dp(1), COLOR_BORDER));
        btn.setOnClickListener(listener);
        return btn;
    }

    private GradientDrawable rounded(int color, int radius, int strokeWidth, int strokeColor) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        gd.setCornerRadius(radius);
        // A stroke width of 0 draws no border, as on the cover background.
        if (strokeWidth > 0) gd.setStroke(strokeWidth, strokeColor);
        return gd;
    }

    private int dp(int value) {
        // Converts dp to whole pixels for the current density. At xhdpi (density 2), dp(12) gives
        // 24 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics()));
    }
}

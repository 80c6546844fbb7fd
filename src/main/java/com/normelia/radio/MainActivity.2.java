/*
 * Builds the live radio player screen entirely in code and keeps a reference to each view that
 * later updates need. buildNativeLivePlayerView stacks five sections in one vertical column inside
 * a ScrollView: the brand header, the player workspace (house-ad card, ad container, cover art
 * with track metadata, cover navigation row and up-next line), the quick-action buttons, the
 * tabbed companion card and the dedications card. The cover art's gesture listener reads the
 * shared fields isAdModeActive, pandoraCoverItems and musicProfileDialog at touch time, so they
 * can change after the layout is built. adMobController must be assigned before the build runs,
 * while the cast, story-card and schedule controllers are optional and only add their views when
 * non-null.
 */
package com.normelia.radio;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    // Palette
    private static final int COLOR_BG = Color.parseColor("#0A0A0F");
    /**
     * The palette colors are parsed once when the class initializes and reused by every view
     * below; COLOR_SURFACE is the fill of the player workspace card.
     */
    private static final int COLOR_SURFACE = Color.parseColor("#13131F");
    /**
     * COLOR_CARD sits behind the album art, the cover navigation arrows and the up-next strip, so
     * those read as inset tiles on the surface color.
     */
    private static final int COLOR_CARD = Color.parseColor("#1A1A2B");
    private static final int COLOR_BORDER = Color.parseColor("#2A2A40");
    /**
     * COLOR_CRIMSON marks the main calls to action: the play button, the house-ad button and the
     * back-to-live pill.
     */
    private static final int COLOR_CRIMSON = Color.parseColor("#FF1E56");
    /**
     * COLOR_AMBER is the accent for status text, the offline badge fill, the house-ad border and
     * the jukebox button.
     */
    private static final int COLOR_AMBER = Color.parseColor("#F59E0B");
    private static final int COLOR_TEXT = Color.parseColor("#F8FAFC");
    private static final int COLOR_MUTED = Color.parseColor("#94A3B8");

    /**
     * Its container view is added to the workspace without a null check, so this controller must
     * be assigned before buildNativeLivePlayerView runs.
     */
    private AdBreakAdMobController adMobController;
    private ImageView albumArtView;
    private LinearLayout brandBar;
    private TextView brandSubtitleView;
    private ImageView brandWordmarkView;
    /**
     * Optional: the cast pill is added to the header only if this is non-null when the layout is
     * built.
     */
    private CastDeviceController castController;
    private LinearLayout companionCard;
    private TextView companionTabScheduleBtn;
    private TextView companionTabStoryBtn;
    private LinearLayout ctrlCard;
    private LinearLayout dedicationsCard;
    private LinearLayout heroTopRow;
    private TextView houseAdBadgeView;
    private LinearLayout houseAdCard;
    private TextView houseAdCopyView;
    private Button houseAdCtaBtn;
    private TextView houseAdHeadlineView;
    private TextView houseAdNameView;
    private Button jukeboxBtn;
    /**
     * The jukebox button's lambda reads this field only when the button is tapped, so it just has
     * to be set before the first tap.
     */
    private JukeboxPopupDialog jukeboxPopup;
    private TextView langToggleBtn;
    private LinearLayout leftMediaPane;
    private LinearLayout livePlayerCol;
    /**
     * Optional: when present, its schedule view is added to the companion card already hidden.
     */
    private LiveScheduleController liveScheduleController;
    private TextView liveStatusBadge;
    /**
     * While this is null, single taps on the cover art are consumed and do nothing.
     */
    private MusicProfileDialog musicProfileDialog;
    private TextView networkBadge;
    private LinearLayout nowPlayingMetaCard;
    private TextView pandoraBackLiveBtn;
    private LinearLayout pandoraCoverNavRow;
    private TextView pandoraCoverNextBtn;
    private TextView pandoraCoverPrevBtn;
    private TextView pandoraCoverStatusView;
    private Button playPauseBtn;
    private LinearLayout playerWorkspace;
    private LinearLayout progressBlock;
    private LinearLayout quickActionsRow;
    private Button revistaShortcutBtn;
    private LinearLayout rightControlPane;
    private TextView songArtistView;
    private TextView songSubcatView;
    private TextView songTitleView;
    private SpectrumAnalyzerView spectrumAnalyzerView;
    /**
     * Optional: its card view is placed under the companion tab row only if this is non-null at
     * build time.
     */
    private LiveStoryCardsController storyCardsController;
    private LinearLayout storyTabFallbackBox;
    private TextView storyTabFallbackBtn;
    private TextView storyTabFallbackText;
    private ProgressBar trackProgressBar;
    private TextView trackTimeElapsedView;
    private TextView trackTimeRemainingView;
    private TextView upNextView;
    /**
     * Bound to the main looper, so runnables posted here run on the UI thread no matter which
     * thread posts them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * While true, the cover art ignores flings and consumes taps without opening the profile
     * dialog.
     */
    private boolean isAdModeActive = false;
    /**
     * Final list shared with the fling handler, which needs at least two entries before a swipe
     * can change covers.
     */
    private final List<StationApiRepository.TrackSnapshot> pandoraCoverItems = new ArrayList<StationApiRepository.TrackSnapshot>();
    /**
     * The back-to-live pill resets this to 0 before re-rendering the cover state.
     */
    private int pandoraCoverIndex = 0;

    /**
     * Returns the root view, a ScrollView whose only child is livePlayerCol; it also assigns every
     * view field used here, so it must run before anything that touches those fields.
     */
    private ScrollView buildNativeLivePlayerView() {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(COLOR_BG);
        // With fillViewport set, the column is stretched to the full screen height when its
        // content is shorter than the screen.
        scrollView.setFillViewport(true);

        livePlayerCol = new LinearLayout(this);
        livePlayerCol.setOrientation(LinearLayout.VERTICAL);
        livePlayerCol.setPadding(dp(12), dp(6), dp(12), dp(10));

        // Brand header
        brandBar = new LinearLayout(this);
        brandBar.setOrientation(LinearLayout.VERTICAL);
        brandBar.setPadding(dp(10), dp(6), dp(10), dp(5));
        // makeRoundedBg is called here with a fill, a corner radius, a stroke width and a stroke
        // color; calls elsewhere pass 0, 0 for a card with no border.
        brandBar.setBackground(makeRoundedBg(Color.parseColor("#160C18"), dp(13), dp(1), Color.parseColor("#3B1D34")));

        brandWordmarkView = new ImageView(this);
        brandWordmarkView.setImageResource(R.drawable.vivarock_wordmark);
        // FIT_XY with adjustViewBounds off stretches the wordmark to exactly the full header width
        // by 36dp, ignoring the image's own aspect ratio.
        brandWordmarkView.setScaleType(ImageView.ScaleType.FIT_XY);
        brandWordmarkView.setAdjustViewBounds(false);
        brandWordmarkView.setContentDescription("Viva Rock Radio");
        brandBar.addView(brandWordmarkView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(36)
        ));

        View brandDivider = new View(this);
        // In ARGB form this is white with alpha 0x18 out of 0xFF, giving a faint hairline between
        // the wordmark and the status row.
        brandDivider.setBackgroundColor(Color.parseColor("#18FFFFFF"));
        LinearLayout.LayoutParams brandDividerLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(1)
        );
        brandDividerLp.topMargin = dp(4);
        brandDividerLp.bottomMargin = dp(4);
        brandBar.addView(brandDivider, brandDividerLp);

        LinearLayout brandStatusRow = new LinearLayout(this);
        brandStatusRow.setOrientation(LinearLayout.HORIZONTAL);
        brandStatusRow.setGravity(Gravity.CENTER_VERTICAL);

        brandSubtitleView = new TextView(this);
        brandSubtitleView.setText("● ¡Yo Soy Viva Rock! · Programación En Vivo 24/7 ▾");
        brandSubtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f);
        brandSubtitleView.setTypeface(Typeface.DEFAULT_BOLD);
        brandSubtitleView.setTextColor(COLOR_AMBER);
        brandSubtitleView.setMaxLines(1);
        brandSubtitleView.setEllipsize(TextUtils.TruncateAt.END);
        brandSubtitleView.setPadding(0, dp(2), dp(6), dp(2));
        // The same true argument that the schedule tab and the fallback button pass to
        // setCompanionTab.
        brandSubtitleView.setOnClickListener(v -> setCompanionTab(true));
        // Zero width with weight 1 gives the subtitle all of the row's space left over after the
        // badge and pills, pushing them to the right edge; any text that does not fit is
        // ellipsized at the end.
        brandStatusRow.addView(brandSubtitleView, new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
        ));

        networkBadge = new TextView(this);
        networkBadge.setText(AppLang.t(this, "SIN RED", "OFFLINE"));
        networkBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.5f);
        networkBadge.setTypeface(Typeface.DEFAULT_BOLD);
        networkBadge.setTextColor(COLOR_BG);
        networkBadge.setPadding(dp(7), dp(3), dp(7), dp(3));
        networkBadge.setBackground(makeRoundedBg(COLOR_AMBER, dp(8), 0, 0));
        // Built hidden; nothing in this method makes it visible, so the offline badge takes no
        // space until another method changes it.
        networkBadge.setVisibility(View.GONE);
        brandStatusRow.addView(networkBadge);

        // The cast pill goes between the network badge and the language pill only when a cast
        // controller exists, so the header has two or three trailing items.
        if (castController != null) {
            LinearLayout.LayoutParams castPillLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            castPillLp.leftMargin = dp(5);
            brandStatusRow.addView(castController.getCastPillContainer(), castPillLp);
        }

        // The size and padding set next override whatever makeLangTogglePill applied, so the pill
        // fits the slim header row.
        langToggleBtn = makeLangTogglePill();
        langToggleBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        langToggleBtn.setPadding(dp(8), dp(3), dp(8), dp(3));
        LinearLayout.LayoutParams langLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        langLp.leftMargin = dp(5);
        brandStatusRow.addView(langToggleBtn, langLp);

        brandBar.addView(brandStatusRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // Header first, then workspace, controls, companion card and dedications: the order of
        // addView calls fixes the top-to-bottom order on screen.
        livePlayerCol.addView(brandBar, bottomMarginLp(8));

        // Native player workspace
        playerWorkspace = new LinearLayout(this);
        playerWorkspace.setOrientation(LinearLayout.VERTICAL);
        playerWorkspace.setPadding(dp(10), dp(9), dp(10), dp(9));
        playerWorkspace.setBackground(makeRoundedBg(COLOR_SURFACE, dp(15), dp(1), COLOR_BORDER));

        houseAdCard = new LinearLayout(this);
        houseAdCard.setOrientation(LinearLayout.VERTICAL);
        houseAdCard.setGravity(Gravity.CENTER_HORIZONTAL);
        houseAdCard.setPadding(dp(12), dp(10), dp(12), dp(10));
        houseAdCard.setBackground(makeRoundedBg(Color.parseColor("#1D1628"), dp(14), dp(2), COLOR_AMBER));
        // The house-ad card starts hidden and takes no space; its name, headline and copy fields
        // are the ones that get filled when an ad is shown.
        houseAdCard.setVisibility(View.GONE);
        LinearLayout.LayoutParams houseAdCardLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        houseAdCardLp.bottomMargin = dp(6);

        houseAdBadgeView = makePill("ANUNCIO · PATROCINADOR OFICIAL", COLOR_AMBER, COLOR_BG);
        houseAdCard.addView(houseAdBadgeView);

        houseAdNameView = new TextView(this);
        houseAdNameView.setText("Viva Rock Radio · Patrocinador");
        houseAdNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.5f);
        houseAdNameView.setTypeface(Typeface.DEFAULT_BOLD);
        houseAdNameView.setTextColor(COLOR_TEXT);
        houseAdNameView.setGravity(Gravity.CENTER);
        houseAdCard.addView(houseAdNameView);

        houseAdHeadlineView = new TextView(this);
        houseAdHeadlineView.setText("");
        houseAdHeadlineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.2f);
        houseAdHeadlineView.setTypeface(Typeface.DEFAULT_BOLD);
        houseAdHeadlineView.setTextColor(COLOR_AMBER);
        houseAdHeadlineView.setGravity(Gravity.CENTER);
        houseAdHeadlineView.setPadding(0, dp(3), 0, dp(2));
        houseAdCard.addView(houseAdHeadlineView);

        houseAdCopyView = new TextView(this);
        houseAdCopyView.setText("");
        houseAdCopyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        houseAdCopyView.setTextColor(COLOR_MUTED);
        houseAdCopyView.setGravity(Gravity.CENTER);
        houseAdCopyView.setMaxLines(2);
        houseAdCopyView.setEllipsize(TextUtils.TruncateAt.END);
        houseAdCard.addView(houseAdCopyView);

        // The button's click goes to onHouseAdClicked; its layout params keep it at its own size,
        // centered by the card's horizontal gravity.
        houseAdCtaBtn = makeActionButton("Visitar Patrocinador ->", COLOR_CRIMSON, COLOR_TEXT, v -> onHouseAdClicked());
        LinearLayout.LayoutParams houseAdCtaLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        houseAdCtaLp.topMargin = dp(6);
        houseAdCard.addView(houseAdCtaBtn, houseAdCtaLp);
        playerWorkspace.addView(houseAdCard, houseAdCardLp);

        LinearLayout.LayoutParams adMobLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        adMobLp.bottomMargin = dp(6);
        // This is the one unguarded controller access in the build; a null adMobController throws
        // here before the rest of the screen is created.
        playerWorkspace.addView(adMobController.getContainerView(), adMobLp);

        heroTopRow = new LinearLayout(this);
        heroTopRow.setOrientation(LinearLayout.HORIZONTAL);
        heroTopRow.setGravity(Gravity.CENTER_VERTICAL);

        leftMediaPane = new LinearLayout(this);
        leftMediaPane.setOrientation(LinearLayout.VERTICAL);
        leftMediaPane.setGravity(Gravity.CENTER_HORIZONTAL);

        albumArtView = new ImageView(this);
        albumArtView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        albumArtView.setImageResource(R.mipmap.ic_launcher);
        albumArtView.setBackgroundColor(COLOR_CARD);

        // One listener handles both taps and horizontal flings on the cover, so a swipe changes
        // covers and a plain tap opens the profile dialog.
        GestureDetector.SimpleOnGestureListener albumSwipeListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on the down event makes the detector report the touch as handled,
                // which is what keeps later move and up events coming to this view so taps and
                // flings can be recognized.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // The tap is still reported as handled here, so it never reaches other click
                // handling on the cover, even while no dialog can be shown.
                if (isAdModeActive || musicProfileDialog == null) {
                    return true;
                }
                // The dialog opens for the track whose cover is currently displayed; when that
                // lookup returns null, the tap does nothing.
                StationApiRepository.TrackSnapshot displayedTrack = getActivePandoraCoverTrack();
                if (displayedTrack != null) {
                    musicProfileDialog.show(displayedTrack, false);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Returning false lets the fling go unhandled when ads are showing, when either
                // motion event is missing, or when zero or one cover exists, since there is
                // nothing to step to.
                if (isAdModeActive || e1 == null || e2 == null || pandoraCoverItems.size() <= 1) {
                    return false;
                }
                float deltaX = e2.getX() - e1.getX();
                float deltaY = e2.getY() - e1.getY();
                // The swipe must be mostly horizontal and longer than dp(24). For example, if
                // dp(24) yields 48, then deltaX -80 with deltaY 30 passes both checks, while
                // deltaX 40 with deltaY 10 fails on length.
                if (Math.abs(deltaX) <= Math.abs(deltaY) || Math.abs(deltaX) <= dp(24)) {
                    return false;
                }
                // A rightward swipe (positive deltaX) steps by 1, the same direction as the ‹
                // button; a leftward swipe steps by -1, like the › button.
                stepPandoraCover(deltaX > 0f ? 1 : -1);
                return true;
            }
        };
        GestureDetector albumSwipeDetector = new GestureDetector(this, albumSwipeListener);
        albumArtView.setOnTouchListener((v, event) -> {
            // Keep horizontal swipes on the cover from being taken by the scroll view
            if (event.getAction() == MotionEvent.ACTION_MOVE && v.getParent() != null) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
            }
            // The detector's result is the listener's result, so the view's own click handling
            // only sees touches the detector did not consume.
            return albumSwipeDetector.onTouchEvent(event);
        });
        // Clipping to a 13dp radius rounds the cover's corners to match the surrounding cards; the
        // 82dp square and the 10dp right margin set the size of the left column.
        clipRounded(albumArtView, dp(13));
        LinearLayout.LayoutParams artLp = new LinearLayout.LayoutParams(dp(82), dp(82));
        leftMediaPane.addView(albumArtView, artLp);
        LinearLayout.LayoutParams leftPaneLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        leftPaneLp.rightMargin = dp(10);
        heroTopRow.addView(leftMediaPane, leftPaneLp);

        nowPlayingMetaCard = new LinearLayout(this);
        nowPlayingMetaCard.setOrientation(LinearLayout.VERTICAL);
        nowPlayingMetaCard.setGravity(Gravity.START);

        liveStatusBadge = new TextView(this);
        liveStatusBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.5f);
        liveStatusBadge.setTypeface(Typeface.DEFAULT_BOLD);
        liveStatusBadge.setTextColor(COLOR_AMBER);
        liveStatusBadge.setMaxLines(1);
        liveStatusBadge.setEllipsize(TextUtils.TruncateAt.END);
        nowPlayingMetaCard.addView(liveStatusBadge, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        songTitleView = new TextView(this);
        songTitleView.setText("Viva Rock Radio En Vivo");
        songTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        songTitleView.setTypeface(Typeface.DEFAULT_BOLD);
        songTitleView.setTextColor(COLOR_TEXT);
        songTitleView.setGravity(Gravity.START);
        songTitleView.setMaxLines(1);
        songTitleView.setEllipsize(TextUtils.TruncateAt.END);
        nowPlayingMetaCard.addView(songTitleView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        songArtistView = new TextView(this);
        songArtistView.setText("Rock en Español 24/7");
        songArtistView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.8f);
        songArtistView.setTypeface(Typeface.DEFAULT_BOLD);
        songArtistView.setTextColor(COLOR_AMBER);
        songArtistView.setGravity(Gravity.START);
        songArtistView.setMaxLines(1);
        songArtistView.setEllipsize(TextUtils.TruncateAt.END);
        nowPlayingMetaCard.addView(songArtistView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        songSubcatView = new TextView(this);
        songSubcatView.setText("Houston & Katy, TX · Rock en Español 24/7");
        songSubcatView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.2f);
        songSubcatView.setTextColor(COLOR_MUTED);
        songSubcatView.setGravity(Gravity.START);
        songSubcatView.setMaxLines(1);
        songSubcatView.setEllipsize(TextUtils.TruncateAt.END);
        nowPlayingMetaCard.addView(songSubcatView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        progressBlock = new LinearLayout(this);
        progressBlock.setOrientation(LinearLayout.VERTICAL);
        // The progress block, with its bar and both time labels, starts hidden, so the metadata
        // card first shows only the status line, three text lines and the spectrum view.
        progressBlock.setVisibility(View.GONE);
        LinearLayout.LayoutParams progressLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        progressLp.topMargin = dp(4);

        trackProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // With a max of 1000, progress is set in thousandths of the track; for example, 250 fills
        // a quarter of the bar.
        trackProgressBar.setMax(1000);
        trackProgressBar.setProgress(0);
        progressBlock.addView(trackProgressBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(5)
        ));

        LinearLayout trackTimesRow = new LinearLayout(this);
        trackTimesRow.setOrientation(LinearLayout.HORIZONTAL);
        trackTimeElapsedView = new TextView(this);
        trackTimeElapsedView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.5f);
        trackTimeElapsedView.setTextColor(COLOR_MUTED);
        // The elapsed label has weight 1 and takes the free width, which pushes the remaining-time
        // label to the right end of the row.
        trackTimesRow.addView(trackTimeElapsedView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        trackTimeRemainingView = new TextView(this);
        trackTimeRemainingView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.5f);
        trackTimeRemainingView.setTextColor(COLOR_AMBER);
        trackTimeRemainingView.setGravity(Gravity.END);
        trackTimesRow.addView(trackTimeRemainingView);
        progressBlock.addView(trackTimesRow);
        nowPlayingMetaCard.addView(progressBlock, progressLp);

        spectrumAnalyzerView = new SpectrumAnalyzerView(this);
        LinearLayout.LayoutParams specLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(24));
        specLp.topMargin = dp(4);
        nowPlayingMetaCard.addView(spectrumAnalyzerView, specLp);
        // Any queued spectrum tick is removed before posting a new one, so rebuilding the layout
        // never leaves two tick chains running at once.
        mainHandler.removeCallbacks(spectrumTickRunnable);
        mainHandler.post(spectrumTickRunnable);

        // Weight 1 with zero width lets the metadata card take all the row width that the
        // fixed-size cover column leaves.
        heroTopRow.addView(nowPlayingMetaCard, new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
        ));
        playerWorkspace.addView(heroTopRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        pandoraCoverNavRow = new LinearLayout(this);
        pandoraCoverNavRow.setOrientation(LinearLayout.HORIZONTAL);
        pandoraCoverNavRow.setGravity(Gravity.CENTER_VERTICAL);
        // The navigation row starts hidden; flings still need more than one cover item whether or
        // not the row is visible.
        pandoraCoverNavRow.setVisibility(View.GONE);
        LinearLayout.LayoutParams pandoraNavLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        pandoraNavLp.topMargin = dp(5);

        pandoraCoverPrevBtn = new TextView(this);
        pandoraCoverPrevBtn.setText("‹");
        pandoraCoverPrevBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        pandoraCoverPrevBtn.setTypeface(Typeface.DEFAULT_BOLD);
        pandoraCoverPrevBtn.setTextColor(COLOR_AMBER);
        pandoraCoverPrevBtn.setPadding(dp(8), dp(1), dp(8), dp(1));
        pandoraCoverPrevBtn.setBackground(makeRoundedBg(COLOR_CARD, dp(8), dp(1), COLOR_BORDER));
        // The ‹ arrow steps by +1, matching a rightward swipe on the cover.
        pandoraCoverPrevBtn.setOnClickListener(v -> stepPandoraCover(1));
        pandoraCoverNavRow.addView(pandoraCoverPrevBtn);

        pandoraCoverStatusView = new TextView(this);
        pandoraCoverStatusView.setText("Desliza portada ← →");
        pandoraCoverStatusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.5f);
        pandoraCoverStatusView.setTypeface(Typeface.DEFAULT_BOLD);
        pandoraCoverStatusView.setTextColor(COLOR_MUTED);
        pandoraCoverStatusView.setGravity(Gravity.CENTER);
        pandoraCoverStatusView.setMaxLines(1);
        pandoraCoverStatusView.setEllipsize(TextUtils.TruncateAt.END);
        pandoraCoverStatusView.setPadding(dp(6), 0, dp(6), 0);
        pandoraCoverNavRow.addView(pandoraCoverStatusView, new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
        ));

        pandoraBackLiveBtn = new TextView(this);
        pandoraBackLiveBtn.setText("● En Vivo");
        pandoraBackLiveBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.2f);
        pandoraBackLiveBtn.setTypeface(Typeface.DEFAULT_BOLD);
        pandoraBackLiveBtn.setTextColor(COLOR_TEXT);
        pandoraBackLiveBtn.setPadding(dp(7), dp(2), dp(7), dp(2));
        pandoraBackLiveBtn.setBackground(makeRoundedBg(COLOR_CRIMSON, dp(8), 0, 0));
        pandoraBackLiveBtn.setVisibility(View.GONE);
        // Setting the index to 0 and re-rendering returns the cover view to position 0, which is
        // what the "● En Vivo" label on this pill points to.
        pandoraBackLiveBtn.setOnClickListener(v -> {
            pandoraCoverIndex = 0;
            renderPandoraHeroCoverState();
        });
        LinearLayout.LayoutParams backLiveLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        backLiveLp.rightMargin = dp(5);
        pandoraCoverNavRow.addView(pandoraBackLiveBtn, backLiveLp);

        pandoraCoverNextBtn = new TextView(this);
        pandoraCoverNextBtn.setText("›");
        pandoraCoverNextBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        pandoraCoverNextBtn.setTypeface(Typeface.DEFAULT_BOLD);
        pandoraCoverNextBtn.setTextColor(COLOR_AMBER);
        pandoraCoverNextBtn.setPadding(dp(8), dp(1), dp(8), dp(1));
        pandoraCoverNextBtn.setBackground(makeRoundedBg(COLOR_CARD, dp(8), dp(1), COLOR_BORDER));
        // The › arrow steps by -1, matching a leftward swipe on the cover.
        pandoraCoverNextBtn.setOnClickListener(v -> stepPandoraCover(-1));
        pandoraCoverNavRow.addView(pandoraCoverNextBtn);

        playerWorkspace.addView(pandoraCoverNavRow, pandoraNavLp);

        upNextView = new TextView(this);
        // The up-next strip is built hidden and keeps its 6dp top margin in the layout once shown.
        upNextView.setVisibility(View.GONE);
        upNextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        upNextView.setTextColor(COLOR_MUTED);
        upNextView.setGravity(Gravity.START);
        upNextView.setMaxLines(1);
        upNextView.setEllipsize(TextUtils.TruncateAt.END);
        upNextView.setPadding(dp(8), dp(4), dp(8), dp(4));
        upNextView.setBackground(makeRoundedBg(COLOR_CARD, dp(8), dp(1), COLOR_BORDER));
        LinearLayout.LayoutParams upNextLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        upNextLp.topMargin = dp(6);
        playerWorkspace.addView(upNextView, upNextLp);

        livePlayerCol.addView(playerWorkspace, bottomMarginLp(8));

        // Right pane / controls
        rightControlPane = new LinearLayout(this);
        rightControlPane.setOrientation(LinearLayout.VERTICAL);

        // This layout builds neither view; after this method both fields stay null, so any code
        // that reads them has to check for null.
        ctrlCard = null;
        revistaShortcutBtn = null;

        quickActionsRow = new LinearLayout(this);
        quickActionsRow.setOrientation(LinearLayout.HORIZONTAL);

        // The play button's click goes to toggleLivePlayback; its single line with end ellipsis
        // keeps a longer label from wrapping to two lines.
        playPauseBtn = makeActionButton("▶  ESCUCHAR EN VIVO", COLOR_CRIMSON, COLOR_TEXT, v -> toggleLivePlayback());
        playPauseBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        playPauseBtn.setPadding(dp(10), dp(10), dp(10), dp(10));
        playPauseBtn.setMaxLines(1);
        playPauseBtn.setEllipsize(TextUtils.TruncateAt.END);
        // Weights 1.35 and 1 split the row's free width, after the 7dp gap, so that the play
        // button gets 1.35/2.35, about 57%, and the jukebox button about 43%.
        LinearLayout.LayoutParams playBtnLp = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.35f
        );
        playBtnLp.rightMargin = dp(7);
        quickActionsRow.addView(playPauseBtn, playBtnLp);

        // The jukebox popup is opened with an empty string each time the button is tapped.
        jukeboxBtn = makeActionButton("🎵  JUKEBOX", COLOR_AMBER, COLOR_BG, v -> jukeboxPopup.show(""));
        jukeboxBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.2f);
        jukeboxBtn.setPadding(dp(10), dp(10), dp(10), dp(10));
        jukeboxBtn.setMaxLines(1);
        jukeboxBtn.setEllipsize(TextUtils.TruncateAt.END);
        quickActionsRow.addView(jukeboxBtn, new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
        ));

        rightControlPane.addView(quickActionsRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        livePlayerCol.addView(rightControlPane, bottomMarginLp(8));

        // Native companion lane
        companionCard = new LinearLayout(this);
        companionCard.setOrientation(LinearLayout.VERTICAL);
        companionCard.setPadding(dp(11), dp(10), dp(11), dp(10));
        companionCard.setBackground(makeRoundedBg(Color.parseColor("#131524"), dp(15), dp(1), Color.parseColor("#6E4F14")));

        LinearLayout companionTabRow = new LinearLayout(this);
        companionTabRow.setOrientation(LinearLayout.HORIZONTAL);
        companionTabRow.setPadding(dp(3), dp(3), dp(3), dp(3));
        companionTabRow.setBackground(makeRoundedBg(Color.parseColor("#0B0D17"), dp(10), dp(1), Color.parseColor("#262C45")));
        companionTabStoryBtn = new TextView(this);
        companionTabStoryBtn.setText("● Historias / Backstory");
        companionTabStoryBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.8f);
        companionTabStoryBtn.setTypeface(Typeface.DEFAULT_BOLD);
        companionTabStoryBtn.setGravity(Gravity.CENTER);
        companionTabStoryBtn.setMaxLines(1);
        companionTabStoryBtn.setEllipsize(TextUtils.TruncateAt.END);
        companionTabStoryBtn.setPadding(dp(6), dp(6), dp(6), dp(6));
        // The story tab passes false and the schedule tab passes true to setCompanionTab, so the
        // two tabs call the same method with opposite arguments.
        companionTabStoryBtn.setOnClickListener(v -> setCompanionTab(false));
        LinearLayout.LayoutParams storyTabLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        storyTabLp.rightMargin = dp(4);
        companionTabRow.addView(companionTabStoryBtn, storyTabLp);

        companionTabScheduleBtn = new TextView(this);
        companionTabScheduleBtn.setText("📅 Programación En Vivo");
        companionTabScheduleBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.8f);
        companionTabScheduleBtn.setTypeface(Typeface.DEFAULT_BOLD);
        companionTabScheduleBtn.setGravity(Gravity.CENTER);
        companionTabScheduleBtn.setMaxLines(1);
        companionTabScheduleBtn.setEllipsize(TextUtils.TruncateAt.END);
        companionTabScheduleBtn.setPadding(dp(6), dp(6), dp(6), dp(6));
        companionTabScheduleBtn.setOnClickListener(v -> setCompanionTab(true));
        companionTabRow.addView(companionTabScheduleBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        LinearLayout.LayoutParams companionTabRowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        companionTabRowLp.bottomMargin = dp(9);
        companionCard.addView(companionTabRow, companionTabRowLp);

        // Placed directly under the tab row, above the fallback box and the schedule view, only
        // when a story-cards controller exists.
        if (storyCardsController != null) {
            companionCard.addView(storyCardsController.getCardView(), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
        }

        // Unlike the controller views, the fallback box is always built and added, so the card has
        // content under the tabs even when storyCardsController is null.
        storyTabFallbackBox = new LinearLayout(this);
        storyTabFallbackBox.setOrientation(LinearLayout.VERTICAL);
        storyTabFallbackBox.setGravity(Gravity.CENTER_HORIZONTAL);
        storyTabFallbackBox.setPadding(dp(8), dp(14), dp(8), dp(10));
        // Neither fallback view gets any text in this method; the text has to be filled in later.
        storyTabFallbackText = new TextView(this);
        storyTabFallbackText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        storyTabFallbackText.setTextColor(COLOR_MUTED);
        storyTabFallbackText.setGravity(Gravity.CENTER);
        storyTabFallbackBox.addView(storyTabFallbackText);
        storyTabFallbackBtn = new TextView(this);
        storyTabFallbackBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        storyTabFallbackBtn.setTypeface(Typeface.DEFAULT_BOLD);
        storyTabFallbackBtn.setTextColor(Color.parseColor("#ECFEFF"));
        storyTabFallbackBtn.setPadding(dp(12), dp(7), dp(12), dp(7));
        storyTabFallbackBtn.setBackground(makeRoundedBg(Color.parseColor("#0E7490"), dp(9), 0, 0));
        storyTabFallbackBtn.setOnClickListener(v -> setCompanionTab(true));
        LinearLayout.LayoutParams fallbackBtnLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        fallbackBtnLp.topMargin = dp(10);
        storyTabFallbackBox.addView(storyTabFallbackBtn, fallbackBtnLp);
        companionCard.addView(storyTabFallbackBox, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        if (liveScheduleController != null) {
            View scheduleView = liveScheduleController.getScheduleView();
            // The schedule view is hidden before it is added, so the companion card does not start
            // out showing the story area and the schedule at the same time.
            scheduleView.setVisibility(View.GONE);
            companionCard.addView(scheduleView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
        }

        livePlayerCol.addView(companionCard, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        // Native dedications card
        dedicationsCard = buildDedicationsCard();
        // The dedications card uses a top margin rather than the bottom-margin params of the
        // earlier sections because the companion card above it is added with no margin.
        LinearLayout.LayoutParams dedLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        dedLp.topMargin = dp(8);
        livePlayerCol.addView(dedicationsCard, dedLp);

        // Called only after every header, workspace, companion and dedications field is assigned,
        // so the sync can use all of them.
        syncCompanionCardUi();
        renderDedicationsCard(true);
        // ScrollView accepts only one direct child, which is why every section goes into
        // livePlayerCol, and that column is attached last.
        scrollView.addView(livePlayerCol);
        return scrollView;
    }

}

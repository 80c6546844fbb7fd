/*
 * Stand-in for Google Mobile Ads' AdView (the SDK is not served here): a load fills the view with
 * a plain placeholder ad and reports it loaded on the main looper.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class AdView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId = "";
    private AdSize adSize = AdSize.BANNER;
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * The request is ignored and every load succeeds with a local placeholder. The real SDK
     * fetches an ad, can report onAdFailedToLoad, and throws when the size or unit id was never
     * set.
     */
    public void loadAd(AdRequest request) {
        mainHandler.post(() -> {
            if (destroyed) return;
            removeAllViews();
            float density = getResources().getDisplayMetrics().density;
            TextView placeholder = new TextView(getContext());
            placeholder.setText("Ad · " + adUnitId);
            placeholder.setTextColor(Color.BLACK);
            placeholder.setBackgroundColor(Color.parseColor("#FDE68A"));
            placeholder.setGravity(Gravity.CENTER);
            addView(placeholder, new LayoutParams(
                    (int) (adSize.getWidthDp() * density), (int) (adSize.getHeightDp() * density)));
            if (adListener != null) adListener.onAdLoaded();
        });
    }

    public void pause() {}

    public void resume() {}

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}

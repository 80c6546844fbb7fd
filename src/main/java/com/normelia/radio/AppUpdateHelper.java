/*
 * In-app update banner: asks the app store whether a newer version is offered and, if so, shows a
 * banner at the top of the screen that starts a flexible update. While it downloads the banner
 * shows the progress; once downloaded it offers to restart into the new version.
 */
package com.normelia.radio;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

public final class AppUpdateHelper {

    public static final int REQUEST_CODE_UPDATE = 7411;

    private static final int STATE_NONE = 0;
    private static final int STATE_OFFERED = 1;
    private static final int STATE_DOWNLOADING = 2;
    private static final int STATE_DOWNLOADED = 3;

    private static final int COLOR_BG = Color.parseColor("#1A1A2B");
    private static final int COLOR_TEXT = Color.parseColor("#F8FAFC");
    private static final int COLOR_CRIMSON = Color.parseColor("#FF1E56");

    private final Activity activity;
    private final AppUpdateManager updateManager;
    private final InstallStateUpdatedListener installListener = this::onInstallState;
    private final LinearLayout banner;
    private final TextView message, action;
    private int state = STATE_NONE;
    private int progressPercent = -1;
    private boolean destroyed;

    public AppUpdateHelper(Activity activity) {
        this.activity = activity;
        updateManager = AppStoreUpdates.create(activity);
        updateManager.registerListener(installListener);

        banner = new LinearLayout(activity);
        banner.setOrientation(LinearLayout.HORIZONTAL);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setBackgroundColor(COLOR_BG);
        banner.setPadding(dp(14), dp(8), dp(10), dp(8));

        message = new TextView(activity);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        message.setTextColor(COLOR_TEXT);
        banner.addView(message, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        action = new TextView(activity);
        action.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        action.setTypeface(Typeface.DEFAULT_BOLD);
        action.setTextColor(COLOR_TEXT);
        action.setPadding(dp(12), dp(6), dp(12), dp(6));
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(COLOR_CRIMSON);
        pill.setCornerRadius(dp(99));
        action.setBackground(pill);
        action.setOnClickListener(v -> onActionClicked());
        banner.addView(action);

        render();
    }

    public View getBannerView() { return banner; }

    /** Asks the store for the update state and shows the banner if an update is offered. */
    public void checkForUpdates() {
        updateManager.getAppUpdateInfo()
                .addOnSuccessListener(this::applyInfo)
                .addOnFailureListener(e -> setState(STATE_NONE));
    }

    /** Picks up an update that was downloaded or left in progress while the app was away. */
    public void onResume() {
        checkForUpdates();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_UPDATE) return;
        // Cancelled or failed: the update is still offered, so the banner stays to try again.
        setState(resultCode == Activity.RESULT_OK ? STATE_DOWNLOADING : STATE_OFFERED);
    }

    public void refreshLanguage() { render(); }

    public void destroy() {
        destroyed = true;
        updateManager.unregisterListener(installListener);
    }

    private void applyInfo(AppUpdateInfo info) {
        if (info.installStatus() == InstallStatus.DOWNLOADED) {
            setState(STATE_DOWNLOADED);
        } else if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            int status = info.installStatus();
            if (status == InstallStatus.PENDING || status == InstallStatus.DOWNLOADING) setState(STATE_DOWNLOADING);
            else startFlow(info);
        } else if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
            setState(STATE_OFFERED);
        } else {
            setState(STATE_NONE);
        }
    }

    private void onActionClicked() {
        if (state == STATE_DOWNLOADED) {
            updateManager.completeUpdate();
        } else if (state == STATE_OFFERED) {
            // An AppUpdateInfo starts one flow only, so each tap asks for a fresh one.
            updateManager.getAppUpdateInfo().addOnSuccessListener(info -> {
                if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) startFlow(info);
            });
        }
    }

    private void startFlow(AppUpdateInfo info) {
        if (destroyed) return;
        try {
            updateManager.startUpdateFlowForResult(info, activity,
                    AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE), REQUEST_CODE_UPDATE);
        } catch (IntentSender.SendIntentException | RuntimeException e) {
            setState(STATE_OFFERED);
        }
    }

    private void onInstallState(InstallState installState) {
        activity.runOnUiThread(() -> {
            switch (installState.installStatus()) {
                case InstallStatus.PENDING:
                case InstallStatus.DOWNLOADING:
                    long total = installState.totalBytesToDownload();
                    progressPercent = total > 0 ? (int) (installState.bytesDownloaded() * 100 / total) : -1;
                    setState(STATE_DOWNLOADING);
                    break;
                case InstallStatus.DOWNLOADED:
                    setState(STATE_DOWNLOADED);
                    break;
                case InstallStatus.INSTALLED:
                    setState(STATE_NONE);
                    break;
                case InstallStatus.FAILED:
                case InstallStatus.CANCELED:
                    setState(STATE_OFFERED);
                    break;
            }
        });
    }

    private void setState(int newState) {
        if (destroyed) return;
        if (newState != STATE_DOWNLOADING) progressPercent = -1;
        state = newState;
        render();
    }

    private void render() {
        banner.setVisibility(state == STATE_NONE ? View.GONE : View.VISIBLE);
        action.setVisibility(state == STATE_OFFERED || state == STATE_DOWNLOADED ? View.VISIBLE : View.GONE);
        if (state == STATE_OFFERED) {
            message.setText(t("Hay una nueva versión de la app", "A new version of the app is available"));
            action.setText(t("ACTUALIZAR", "UPDATE"));
        } else if (state == STATE_DOWNLOADING) {
            String text = t("Descargando la actualización…", "Downloading the update…");
            message.setText(progressPercent >= 0 ? text + " " + progressPercent + "%" : text);
        } else if (state == STATE_DOWNLOADED) {
            message.setText(t("Actualización descargada", "Update downloaded"));
            action.setText(t("REINICIAR", "RESTART"));
        }
    }

    private String t(String es, String en) {
        return AppLang.t(activity, es, en);
    }

    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}

/*
 * Stand-in for the app store's side of the in-app update check (the Play Store app, which this
 * host lacks): in place of AppUpdateManagerFactory.create it hands out the update library's own
 * FakeAppUpdateManager. It offers no update unless the run sets the system property
 * normelia.appstore.updateVersionCode to a version code above the installed one.
 */
package com.normelia.radio;

import android.content.Context;

import androidx.core.content.pm.PackageInfoCompat;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

public final class AppStoreUpdates {

    public static final String PROP_UPDATE_VERSION_CODE = "normelia.appstore.updateVersionCode";

    private static FakeAppUpdateManager last;

    private AppStoreUpdates() {}

    public static AppUpdateManager create(Context context) {
        FakeAppUpdateManager store = new FakeAppUpdateManager(context);
        int offered = Integer.getInteger(PROP_UPDATE_VERSION_CODE, 0);
        if (offered > installedVersionCode(context)) {
            store.setUpdateAvailable(offered);
        } else {
            store.setUpdateNotAvailable();
        }
        last = store;
        return store;
    }

    /** The store last handed out, so a test can play the user's and the store's part. */
    public static FakeAppUpdateManager last() {
        return last;
    }

    private static long installedVersionCode(Context context) {
        try {
            return PackageInfoCompat.getLongVersionCode(
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        } catch (Exception e) {
            return 0;
        }
    }
}

/*
 * Stand-in for Google Cast's CastContext (the framework is not served here): one per process
 * (per application: each Robolectric test has its own), holding the session manager and the
 * selector for Cast receivers. Like the framework, it takes its CastOptions from the
 * OptionsProvider that the manifest names, and throws IllegalStateException without one.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.mediarouter.media.MediaRouteSelector;

public final class CastContext {
    public static final String CAST_CATEGORY = "com.google.android.gms.cast.CATEGORY_CAST";

    private static final String OPTIONS_PROVIDER_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext sharedInstance;

    private final Context app;
    private final CastOptions castOptions;
    private final SessionManager sessionManager = new SessionManager();
    private final MediaRouteSelector mergedSelector =
            new MediaRouteSelector.Builder().addControlCategory(CAST_CATEGORY).build();

    private CastContext(Context app, CastOptions castOptions) {
        this.app = app;
        this.castOptions = castOptions;
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sharedInstance == null || sharedInstance.app != app) {
            sharedInstance = new CastContext(app, loadOptions(app));
        }
        return sharedInstance;
    }

    private static CastOptions loadOptions(Context app) {
        String provider;
        try {
            Bundle meta = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
            provider = meta == null ? null : meta.getString(OPTIONS_PROVIDER_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            provider = null;
        }
        if (provider == null) {
            throw new IllegalStateException("The OptionsProvider must be named in the manifest's meta-data " + OPTIONS_PROVIDER_KEY);
        }
        try {
            return ((OptionsProvider) Class.forName(provider).getDeclaredConstructor().newInstance()).getCastOptions(app);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to initialize CastContext", e);
        }
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public MediaRouteSelector getMergedSelector() {
        return mergedSelector;
    }
}

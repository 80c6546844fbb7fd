/*
 * Stand-in for Google Cast's CastContext (the framework is not served here): one per process,
 * holding the session manager and the selector for Cast receivers.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.media.MediaRouteSelector;

public final class CastContext {
    public static final String CAST_CATEGORY = "com.google.android.gms.cast.CATEGORY_CAST";

    private static CastContext sharedInstance;

    private final SessionManager sessionManager = new SessionManager();
    private final MediaRouteSelector mergedSelector =
            new MediaRouteSelector.Builder().addControlCategory(CAST_CATEGORY).build();

    private CastContext() {}

    public static synchronized CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) sharedInstance = new CastContext();
        return sharedInstance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public MediaRouteSelector getMergedSelector() {
        return mergedSelector;
    }
}

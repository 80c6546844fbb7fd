/*
 * Stand-in for androidx.mediarouter's MediaRouter (not served here): the phone's own default
 * route and one stand-in Cast receiver; selecting the receiver starts a Cast session on it.
 * One per application (each Robolectric test has its own).
 */
package androidx.mediarouter.media;

import android.content.Context;

import com.google.android.gms.cast.framework.CastContext;

import java.util.Arrays;
import java.util.List;

public final class MediaRouter {
    public static final String STAND_IN_RECEIVER_NAME = "Living Room TV";

    private static MediaRouter instance;

    private final Context context;
    private final List<RouteInfo> routes;

    private MediaRouter(Context context) {
        this.context = context.getApplicationContext();
        routes = Arrays.asList(new RouteInfo(this, "Phone", true, null),
                new RouteInfo(this, STAND_IN_RECEIVER_NAME, false, CastContext.CAST_CATEGORY));
    }

    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) instance = new MediaRouter(context);
        return instance;
    }

    public List<RouteInfo> getRoutes() {
        return routes;
    }

    public static final class RouteInfo {
        private final MediaRouter router;
        private final String name;
        private final boolean isDefault;
        private final String category;

        RouteInfo(MediaRouter router, String name, boolean isDefault, String category) {
            this.router = router;
            this.name = name;
            this.isDefault = isDefault;
            this.category = category;
        }

        public String getName() {
            return name;
        }

        public boolean isDefault() {
            return isDefault;
        }

        public boolean isEnabled() {
            return true;
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            return category != null && selector.getControlCategories().contains(category);
        }

        /** Picking the receiver starts a Cast session on it; the default route ends one. */
        public void select() {
            if (isDefault) {
                CastContext.getSharedInstance(router.context).getSessionManager().endCurrentSession(true);
            } else {
                CastContext.getSharedInstance(router.context).getSessionManager().startSession(name);
            }
        }
    }
}

/* Stand-in for Google Cast's CastMediaOptions (the framework is not served here). */
package com.google.android.gms.cast.framework.media;

public final class CastMediaOptions {
    private CastMediaOptions() {}

    public static final class Builder {
        public Builder setNotificationOptions(NotificationOptions options) {
            return this;
        }

        public CastMediaOptions build() {
            return new CastMediaOptions();
        }
    }
}

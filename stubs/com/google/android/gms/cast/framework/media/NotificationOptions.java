/* Stand-in for Google Cast's NotificationOptions (the framework is not served here). */
package com.google.android.gms.cast.framework.media;

public final class NotificationOptions {
    private NotificationOptions() {}

    public static final class Builder {
        public Builder setTargetActivityClassName(String className) {
            return this;
        }

        public NotificationOptions build() {
            return new NotificationOptions();
        }
    }
}

/* Stand-in for Google Cast's RemoteMediaClient (the framework is not served here): keeps the loaded media. */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;

public final class RemoteMediaClient {
    private MediaInfo mediaInfo;

    public void load(MediaLoadRequestData request) {
        mediaInfo = request.getMediaInfo();
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }
}

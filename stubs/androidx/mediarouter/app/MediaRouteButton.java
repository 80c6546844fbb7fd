/* Stand-in for androidx.mediarouter's MediaRouteButton (not served here): holds its selector. */
package androidx.mediarouter.app;

import android.content.Context;
import android.view.View;

import androidx.mediarouter.media.MediaRouteSelector;

public class MediaRouteButton extends View {
    private MediaRouteSelector selector;

    public MediaRouteButton(Context context) {
        super(context);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector;
    }
}

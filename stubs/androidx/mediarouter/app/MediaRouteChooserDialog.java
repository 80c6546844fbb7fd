/*
 * Stand-in for androidx.mediarouter's MediaRouteChooserDialog (not served here): lists the
 * routes that match the selector; a tap selects one and closes the dialog.
 */
package androidx.mediarouter.app;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

public class MediaRouteChooserDialog extends Dialog {
    private MediaRouteSelector selector;

    public MediaRouteChooserDialog(Context context) {
        super(context);
        setTitle("Cast to");
    }

    /**
     * A null selector is stored here and later leaves the list empty, unlike the library, which
     * rejects null with IllegalArgumentException.
     */
    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector;
    }

    @Override
    public void show() {
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(getContext()).getRoutes()) {
            if (route.isDefault() || selector == null || !route.matchesSelector(selector)) continue;
            TextView row = new TextView(getContext());
            row.setText(route.getName());
            row.setPadding(48, 32, 48, 32);
            row.setOnClickListener(v -> {
                route.select();
                dismiss();
            });
            list.addView(row);
        }
        setContentView(list);
        super.show();
    }
}

/*
 * Stand-in for androidx.mediarouter's MediaRouteControllerDialog (not served here): names the
 * connected receiver and offers to stop casting.
 */
package androidx.mediarouter.app;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;

public class MediaRouteControllerDialog extends Dialog {

    public MediaRouteControllerDialog(Context context) {
        super(context);
    }

    /**
     * This stub shows only the receiver's name and a stop button, with an empty name when there is
     * no session; the library dialog also offers volume and playback controls.
     */
    @Override
    public void show() {
        SessionManager sessions = CastContext.getSharedInstance(getContext()).getSessionManager();
        CastSession session = sessions.getCurrentCastSession();
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(getContext());
        name.setText(session != null ? session.getCastDevice().getFriendlyName() : "");
        layout.addView(name);
        Button stop = new Button(getContext());
        stop.setText("Stop casting");
        stop.setOnClickListener(v -> {
            sessions.endCurrentSession(true);
            dismiss();
        });
        layout.addView(stop);
        setContentView(layout);
        super.show();
    }
}

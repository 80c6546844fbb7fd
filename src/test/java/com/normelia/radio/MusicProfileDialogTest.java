/*
 * Checks that a tap on the main screen's cover opens a dialog showing the title that was on screen
 * at that moment. The activity is launched and its private views read through MainActivityTest
 * helpers. The test waits until "Rock en Español 24/7" is no longer found, sends a down and an up
 * touch to the cover, runs the app for 600 ms and inspects the latest dialog Robolectric recorded.
 */
package com.normelia.radio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MusicProfileDialogTest {

    @Test
    public void tappingTheCoverOpensTheProfileOfTheShownTrack() {
        View screen = MainActivityTest.launch();
        MainActivityTest.waitFor(() -> MainActivityTest.find(screen, "Rock en Español 24/7") == null);
        View cover = MainActivityTest.field("albumArtView");
        TextView title = MainActivityTest.field("songTitleView");
        // The title is read before the tap, so the dialog is checked against what was shown when
        // the cover was touched.
        String shownTitle = title.getText().toString();
        long now = SystemClock.uptimeMillis();
        cover.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        cover.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        RobolectricHost.run(600);

        Dialog profile = ShadowDialog.getLatestDialog();
        assertNotNull(profile);
        assertTrue(profile.isShowing());
        assertTrue(RobolectricHost.shownTexts(profile.getWindow().getDecorView()).contains(shownTitle));
    }
}

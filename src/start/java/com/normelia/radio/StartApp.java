package com.normelia.radio;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: launches MainActivity under Robolectric, lets its main looper run for
 * normelia.start.seconds (default 8), optionally taps the bottom tab normelia.start.tab (0..3),
 * prints the texts of the screen and saves it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RobolectricHost.prepare(app);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View root = controller.get().getWindow().getDecorView();
        // Fractional seconds are allowed. For example, "2.5" becomes 2500 ms of real time.
        long millis = (long) (Double.parseDouble(System.getProperty("normelia.start.seconds", "8")) * 1000);
        RobolectricHost.run(millis);
        int tab = Integer.parseInt(System.getProperty("normelia.start.tab", "0"));
        // Tab 0 is the screen shown at launch, so nothing is tapped.
        if (tab > 0) {
            // Assumes the content view's first child is the screen layout, with the bottom
            // navigation as its last child and one child per tab.
            ViewGroup screen = (ViewGroup) ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0);
            ViewGroup bottomNav = (ViewGroup) screen.getChildAt(screen.getChildCount() - 1);
            bottomNav.getChildAt(tab).performClick();
            // Gives the tapped tab 1.5 s to load and lay out before the texts are read.
            RobolectricHost.run(1500);
        }
        System.out.println("==== NormeLia main screen ====");
        for (String text : RobolectricHost.shownTexts(root)) {
            System.out.println(text.replace('\n', ' '));
        }
        File png = new File("target/screen.png");
        RobolectricHost.savePng(root, png);
        System.out.println("==== picture: " + png.getAbsolutePath());
    }
}

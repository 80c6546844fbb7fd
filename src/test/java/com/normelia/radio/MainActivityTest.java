/*
 * Holds the helpers other tests share: starting MainActivity under Robolectric, waiting on
 * asynchronous work, reading private activity fields and finding views by exact text. It also
 * holds one test of the tab bar. The launched activity is kept in a static field, so field reads
 * refer to the most recent launch.
 */
package com.normelia.radio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity activity;

    static View launch() {
        // RobolectricHost.prepare runs before the activity is built, then 500 ms of app time run
        // before the decor view is returned.
        RobolectricHost.prepare(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RobolectricHost.run(500);
        return activity.getWindow().getDecorView();
    }

    /** Runs the app until the condition holds, for at most 15 s. */
    static boolean waitFor(BooleanSupplier condition) {
        // 75 rounds of 200 ms make the 15 s; the condition is checked once more after the loop so
        // one met on the last round still returns true, and false means time ran out.
        for (int i = 0; i < 75 && !condition.getAsBoolean(); i++) RobolectricHost.run(200);
        return condition.getAsBoolean();
    }

    static <T> T field(String name) {
        // Reads a private field of the last launched activity by name; the result is cast
        // unchecked to whatever type the caller assigns it to.
        return ReflectionHelpers.getField(activity, name);
    }

    static TextView find(View view, String text) {
        // contentEquals compares characters, so styled text still matches; the first match in
        // depth-first order wins whether shown or not, and null means none was found.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void mainScreenOpensOnTheLiveTabAndTheTabsSwitch() {
        View screen = launch();
        List<String> texts = RobolectricHost.shownTexts(screen);
        assertTrue(texts.containsAll(Arrays.asList("En Vivo", "Revista", "Patrocinios", "Anúnciate")));
        TextView play = find(screen, "▶  ESCUCHAR EN VIVO");
        assertNotNull(play);
        assertTrue(play.isShown());

        find(screen, "Patrocinios").performClick();
        assertFalse(play.isShown());
        find(screen, "En Vivo").performClick();
        assertTrue(play.isShown());
    }
}

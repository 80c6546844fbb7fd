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

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static View launch() {
        RobolectricHost.prepare(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RobolectricHost.run(500);
        return activity.getWindow().getDecorView();
    }

    static TextView find(View view, String text) {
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

/*
 * Drives MainActivity under Robolectric and waits until the Spanish labels and the live subtitle
 * are shown. It then taps the EN pill and checks that every English label is shown and no Spanish
 * one is left. Last, it destroys the activity and builds a new one on the same application, so the
 * language can only come back from what the first instance saved.
 */
package com.normelia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The language pill: Spanish by default, English on a tap, and the choice kept across a restart. */
@RunWith(RobolectricTestRunner.class)
public class AppLangTest {

    /**
     * Labels are compared by exact text, including the emoji and the two spaces after the play
     * arrow, so any spacing change in the strings breaks the match.
     */
    private static final List<String> SPANISH = Arrays.asList("PRESENTADO POR", "▶  ESCUCHAR EN VIVO",
            "● Historias / Backstory", "📅 Programación En Vivo", "💌 Dedicatorias en Vivo", "+ Dedicar",
            "En Vivo", "Revista", "Patrocinios", "Anúnciate");
    private static final List<String> ENGLISH = Arrays.asList("PRESENTED BY", "▶  LISTEN LIVE",
            "● Live Backstory", "📅 Live Schedule", "💌 Live Dedications", "+ Dedicate",
            "Live", "Magazine", "Sponsors", "Advertise");

    @Test
    public void thePillSwitchesTheScreenToEnglishAndTheChoiceSurvivesARestart() {
        RobolectricHost.prepare(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        View screen = first.get().getWindow().getDecorView();
        TextView subline = ReflectionHelpers.getField(first.get(), "brandSubtitleView");
        // Only the subtitle's prefix is checked, because the rest of it is the track on air.
        assertTrue(MainActivityTest.waitFor(() -> subline.getText().toString().startsWith("● EN VIVO: ")
                && RobolectricHost.shownTexts(screen).containsAll(SPANISH)));

        MainActivityTest.find(screen, "EN").performClick();
        List<String> texts = RobolectricHost.shownTexts(screen);
        assertTrue(texts.toString(), texts.containsAll(ENGLISH));
        // Filtering to an empty list rather than asserting absence label by label makes the
        // failure message show every Spanish label left over.
        assertEquals(texts.toString(), Collections.emptyList(), texts.stream().filter(SPANISH::contains).toList());
        assertTrue(subline.getText().toString(), subline.getText().toString().startsWith("● ON AIR: "));
        // The pill offers the other language, so once the screen is in English it reads ES.
        assertTrue(texts.contains("ES"));

        first.pause().stop().destroy();
        View restarted = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        RobolectricHost.run(500);
        List<String> after = RobolectricHost.shownTexts(restarted);
        // After the restart the screen must still be in English with the pill reading ES, not EN.
        assertTrue(after.toString(), after.containsAll(ENGLISH) && after.contains("ES") && !after.contains("EN"));
    }
}

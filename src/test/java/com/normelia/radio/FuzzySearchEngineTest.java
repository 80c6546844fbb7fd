package com.normelia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.text.Spanned;
import android.text.style.StyleSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FuzzySearchEngineTest {

    @Test
    public void searchWithoutAccentsFindsAndHighlightsTheAccentedArtist() {
        assertTrue(FuzzySearchEngine.matches("mana rayando", "Maná", "Rayando el Sol"));
        CharSequence shown = FuzzySearchEngine.highlightMatches("Maná", "mana", Color.YELLOW);
        StyleSpan[] bold = ((Spanned) shown).getSpans(0, shown.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals(4, ((Spanned) shown).getSpanEnd(bold[0]));
    }
}

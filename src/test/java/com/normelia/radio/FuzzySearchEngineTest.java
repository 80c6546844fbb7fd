/*
 * Pins the behaviour of the static helpers in FuzzySearchEngine: accent folding, a Spanish
 * phonetic key, Damerau-Levenshtein distance, whole-query matching across several fields, a
 * numeric rank, and bold highlighting. The highlight checks read span offsets from the Spanned
 * result. They show that a match found on folded text is mapped back to positions in the accented
 * original.
 */
package com.normelia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.text.Spanned;
import android.text.style.StyleSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FuzzySearchEngineTest {

    @Test
    public void searchWithoutAccentsFindsAndHighlightsTheAccentedArtist() {
        // Query words may match in different fields: mana matches the artist and rayando matches
        // the title.
        assertTrue(FuzzySearchEngine.matches("mana rayando", "Maná", "Rayando el Sol"));
        CharSequence shown = FuzzySearchEngine.highlightMatches("Maná", "mana", Color.YELLOW);
        StyleSpan[] bold = ((Spanned) shown).getSpans(0, shown.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        // The span ends at 4, the length of Maná, so the accented letter still counts as a single
        // position.
        assertEquals(4, ((Spanned) shown).getSpanEnd(bold[0]));
    }

    @Test
    public void accentFoldingCoversMarksSpecialLettersAndSpanishPunctuation() {
        // Folding lowercases, strips the accents and drops the opening question mark while keeping
        // the closing one.
        assertEquals("que paso?", FuzzySearchEngine.foldAccents("¿Qué Pasó?"));
        // Letters without a separate combining mark get spelled-out forms: ß becomes ss, Ø becomes
        // o, Ł becomes l and Æ becomes ae.
        assertEquals("strasse oresund lodz aeon", FuzzySearchEngine.foldAccents("Straße Øresund Łódź Æon"));
        assertTrue(FuzzySearchEngine.hasDiacritic("Canción"));
        // Ø counts as a diacritic too, although it does not decompose into a base letter and a
        // mark.
        assertTrue(FuzzySearchEngine.hasDiacritic("Øresund"));
        assertFalse(FuzzySearchEngine.hasDiacritic("Cancion"));
        assertTrue(FuzzySearchEngine.matches("cancion del atico", "Los Búhos Eléctricos", "Canción del Ático"));
        // The result holds each accented word once, in the order of the query words, so Ático
        // comes before Canción; Rocío is left out because no query word folds to it.
        assertEquals(Arrays.asList("Ático", "Canción"), FuzzySearchEngine.extractAccentedSuggestions(
                "atico cancion", Arrays.asList("Ático", "Canción del Ático", "Rocío"), 5));
    }

    @Test
    public void spanishPhoneticsMergesSoundsAlikeSpellings() {
        // Each pair must give the same key: b and v, soft c and s, soft g and j, a silent h, ll
        // and y, qu and k, z and s, rr and r.
        assertEquals(FuzzySearchEngine.spanishPhonetic("vaca"), FuzzySearchEngine.spanishPhonetic("baca"));
        assertEquals(FuzzySearchEngine.spanishPhonetic("cielo"), FuzzySearchEngine.spanishPhonetic("sielo"));
        assertEquals(FuzzySearchEngine.spanishPhonetic("gente"), FuzzySearchEngine.spanishPhonetic("jente"));
        assertEquals(FuzzySearchEngine.spanishPhonetic("hola"), FuzzySearchEngine.spanishPhonetic("ola"));
        assertEquals(FuzzySearchEngine.spanishPhonetic("llave"), FuzzySearchEngine.spanishPhonetic("yabe"));
        assertEquals(FuzzySearchEngine.spanishPhonetic("queso"), FuzzySearchEngine.spanishPhonetic("keso"));
        assertEquals(FuzzySearchEngine.spanishPhonetic("zapato"), FuzzySearchEngine.spanishPhonetic("sapato"));
        assertEquals(FuzzySearchEngine.spanishPhonetic("perro"), FuzzySearchEngine.spanishPhonetic("pero"));
        // ch stays ch, while a hard c before o becomes k; ch on its own also stays ch.
        assertEquals("chiko", FuzzySearchEngine.spanishPhonetic("chico"));
        assertEquals("ch", FuzzySearchEngine.spanishPhonetic("ch"));
        // A query spelled as it sounds finds the catalogue's spelling.
        assertTrue(FuzzySearchEngine.matches("buos elektrikos", "Los Búhos Eléctricos", "Débil Corazón"));
    }

    @Test
    public void damerauLevenshteinCountsATranspositionAsOneEdit() {
        assertEquals(0, FuzzySearchEngine.damerauLevenshtein("penalosa", "penalosa"));
        assertEquals(1, FuzzySearchEngine.damerauLevenshtein("penalsoa", "penalosa"));
        assertEquals(1, FuzzySearchEngine.damerauLevenshtein("sol", "sal"));
        // neon to neones costs two insertions, while sol against soledad, four letters longer,
        // comes back as 99 rather than 4.
        assertEquals(2, FuzzySearchEngine.damerauLevenshtein("neon", "neones"));
        assertEquals(99, FuzzySearchEngine.damerauLevenshtein("sol", "soledad"));
        // One swapped pair of letters in penalsoa still matches Peñalosa.
        assertTrue(FuzzySearchEngine.matches("rocio penalsoa", "Rocío Peñalosa", "Ciudad Sin Nombre"));
        // sal is a single edit from sol by the distance above, yet matches returns false here.
        assertFalse(FuzzySearchEngine.matches("sal", "Rayos del Sol"));
    }

    @Test
    public void scoreRanksExactThenPrefixThenWordsThenSoundsThenTyposThenOtherFields() {
        String artist = "Maná Nocturna";
        String title = "Oye Cómo Late";
        String album = "Corazón de Neón";
        String sub = "Rock en Español 90s";
        // Lower is better and -1 means no match: 0 is the exact artist, 1 a title prefix, 2 a
        // whole artist word, 3 words split between title and artist, 4 a sound-alike spelling, 5 a
        // typo, 6 to 8 hits on the album only, ending with an album typo.
        assertEquals(0, FuzzySearchEngine.score("mana nocturna", artist, title, album, sub));
        assertEquals(1, FuzzySearchEngine.score("oye co", artist, title, album, sub));
        assertEquals(2, FuzzySearchEngine.score("nocturna", artist, title, album, sub));
        assertEquals(3, FuzzySearchEngine.score("late mana", artist, title, album, sub));
        assertEquals(4, FuzzySearchEngine.score("late nokturna", artist, title, album, sub));
        assertEquals(5, FuzzySearchEngine.score("nocturan", artist, title, album, sub));
        assertEquals(5, FuzzySearchEngine.score("mana mana", artist, title, album, sub));
        assertEquals(6, FuzzySearchEngine.score("de neon", artist, title, album, sub));
        assertEquals(7, FuzzySearchEngine.score("corazon mana", artist, title, album, sub));
        assertEquals(8, FuzzySearchEngine.score("corazn", artist, title, album, sub));
        assertEquals(-1, FuzzySearchEngine.score("metal", artist, title, album, sub));
    }

    @Test
    public void highlightingMarksTheMatchedPartInTheOriginalSpelling() {
        // Offsets refer to the original text: pena maps onto Peña at 6 to 10, though ñ was folded
        // to n for matching.
        assertBold(FuzzySearchEngine.highlightMatches("Rocío Peñalosa", "pena", Color.YELLOW), 6, 10);
        assertBold(FuzzySearchEngine.highlightMatches("Tránsito Lunar", "ansi", Color.YELLOW), 2, 6);
        // A typo query highlights the whole word it matched, Nocturna at 5 to 13, and a query
        // without spaces can span both words, 0 to 13.
        assertBold(FuzzySearchEngine.highlightMatches("Maná Nocturna", "nocturan", Color.YELLOW), 5, 13);
        assertBold(FuzzySearchEngine.highlightMatches("Maná Nocturna", "mananocturna", Color.YELLOW), 0, 13);
        String plain = "Oye Cómo Late";
        // With nothing to highlight, the very same String instance comes back, not a spanned copy.
        assertSame(plain, FuzzySearchEngine.highlightMatches(plain, "metal", Color.YELLOW));
    }

    /**
     * Expects exactly one bold span, with the given start and end offsets.
     */
    private static void assertBold(CharSequence shown, int start, int end) {
        StyleSpan[] bold = ((Spanned) shown).getSpans(0, shown.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals(start, ((Spanned) shown).getSpanStart(bold[0]));
        assertEquals(end, ((Spanned) shown).getSpanEnd(bold[0]));
    }
}

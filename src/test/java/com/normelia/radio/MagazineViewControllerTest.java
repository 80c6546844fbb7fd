/*
 * Opens the magazine tab of the launched main screen and waits for the served edition's article
 * link. It then checks the cover headline and opens the article. The article's text must appear in
 * the reader dialog that ShadowDialog reports as latest.
 */
package com.normelia.radio;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MagazineViewControllerTest {

    @Test
    public void magazineTabShowsTheServedEditionAndOpensAnArticleInTheReader() {
        View screen = MainActivityTest.launch();
        MainActivityTest.find(screen, "Revista").performClick();
        // The link appears only once the edition has loaded, so its presence is the wait
        // condition.
        assertTrue(MainActivityTest.waitFor(() -> MainActivityTest.find(screen, "Leer artículo →") != null));
        assertTrue(RobolectricHost.shownTexts(screen).contains("Rocío Peñalosa: «Tránsito Lunar fue un disco de carretera»"));

        MainActivityTest.find(screen, "Leer artículo →").performClick();
        Dialog reader = ShadowDialog.getLatestDialog();
        assertTrue(MainActivityTest.waitFor(() -> RobolectricHost.shownTexts(reader.getWindow().getDecorView())
                .contains("Un disco de carretera")));
    }
}

/*
 * Drives the update banner through a system property that the app reads as the version code the
 * store offers. With no property set, no banner shows; with 99, the banner appears and its
 * ACTUALIZAR button leads to a visible confirmation dialog on the last AppStoreUpdates instance.
 */
package com.normelia.radio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateHelperTest {

    /**
     * Clears the property after each test, so later launches see no update on offer.
     */
    @After
    public void noUpdateOffered() {
        System.clearProperty("normelia.appstore.updateVersionCode");
    }

    @Test
    public void bannerShowsOnlyWhenTheStoreOffersANewerVersion() {
        View screen = MainActivityTest.launch();
        assertFalse(RobolectricHost.shownTexts(screen).contains("Hay una nueva versión de la app"));

        System.setProperty("normelia.appstore.updateVersionCode", "99");
        View updated = MainActivityTest.launch();
        assertTrue(MainActivityTest.waitFor(() -> RobolectricHost.shownTexts(updated).contains("Hay una nueva versión de la app")));
        MainActivityTest.find(updated, "ACTUALIZAR").performClick();
        assertTrue(MainActivityTest.waitFor(() -> AppStoreUpdates.last().isConfirmationDialogVisible()));
    }
}

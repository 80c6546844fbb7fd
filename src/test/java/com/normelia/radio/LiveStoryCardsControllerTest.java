/*
 * Launches the main screen and checks that the live story card shows the on-air track as artist,
 * dash and title, read from the same views the player header fills, next to its live label.
 */
package com.normelia.radio;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveStoryCardsControllerTest {

    @Test
    public void storyCardFollowsTheTrackOnAir() {
        View screen = MainActivityTest.launch();
        TextView title = MainActivityTest.field("songTitleView");
        TextView artist = MainActivityTest.field("songArtistView");
        assertTrue(MainActivityTest.waitFor(() -> RobolectricHost.shownTexts(screen)
                .contains(artist.getText() + " — " + title.getText())));
        assertTrue(RobolectricHost.shownTexts(screen).contains("● HISTORIA EN VIVO"));
    }
}

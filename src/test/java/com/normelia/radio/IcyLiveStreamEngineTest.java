package com.normelia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IcyLiveStreamEngineTest {

    @Test
    public void adBreakTitlesAreCommercialsOrHouseSpotsWithTheirDurations() {
        IcyLiveStreamEngine.IcyMetadata coded = IcyLiveStreamEngine.parseIcyMetadata("ADBREAK_30000", "", false);
        assertTrue(coded.isAdBreak);
        assertFalse(coded.isHouseSpot);
        assertEquals(30.0, coded.adDurationSec, 0.0);
        assertEquals("commercial", coded.assetKind);
        // A duration outside 5..300 s is ignored and the coded break lasts the default minute.
        assertEquals(60.0, IcyLiveStreamEngine.parseIcyMetadata("ADBREAK_900", "", false).adDurationSec, 0.0);

        IcyLiveStreamEngine.IcyMetadata spot = IcyLiveStreamEngine.parseIcyMetadata("Pausa Comercial - Taller Ruiz", "", true);
        assertTrue(spot.isAdBreak);
        assertTrue(spot.isHouseSpot);
        assertEquals("sponsor", spot.assetKind);
        assertEquals(0.0, spot.adDurationSec, 0.0);
        assertTrue(spot.isMidStreamTransition);
    }

    @Test
    public void requestsStoriesAndPromosGetTheirKindsAndTeaserWinsOverSweeper() {
        IcyLiveStreamEngine.IcyMetadata request = IcyLiveStreamEngine.parseIcyMetadata("Pedido en Vivo - Ana", "", false);
        assertTrue(request.isKasemMystery);
        assertEquals("request_intro", request.assetKind);
        assertEquals(16.0, request.adDurationSec, 0.0);

        IcyLiveStreamEngine.IcyMetadata story = IcyLiveStreamEngine.parseIcyMetadata("Historia Misteriosa 12", "", false);
        assertEquals("kasem_story", story.assetKind);
        assertEquals(36.0, story.adDurationSec, 0.0);

        IcyLiveStreamEngine.IcyMetadata promo = IcyLiveStreamEngine.parseIcyMetadata("Coming Up sweeper", "", false);
        assertEquals("teaser", promo.assetKind);
        assertEquals(32.0, promo.adDurationSec, 0.0);
        assertFalse(promo.isAdBreak);
    }

    @Test
    public void songTitlesSplitAtTheFirstDashAndPlaceholderArtIsDropped() {
        IcyLiveStreamEngine.IcyMetadata song = IcyLiveStreamEngine.parseIcyMetadata(
                "Lobos del Norte - La Pistola - En Vivo", "https://art.example/no_image.jpg", false);
        assertEquals("Lobos del Norte", song.artist);
        assertEquals("La Pistola - En Vivo", song.title);
        assertEquals("", song.artworkUrl);
        assertEquals("song", song.assetKind);
        assertEquals("Band -", IcyLiveStreamEngine.parseIcyMetadata("Band -", "", false).title);
        assertEquals("https://art.example/a.jpg",
                IcyLiveStreamEngine.parseIcyMetadata("A - B", " https://art.example/a.jpg ", false).artworkUrl);

        assertEquals("A - B", IcyLiveStreamEngine.extractIcyField("StreamTitle='A - B';StreamUrl='';", "StreamTitle"));
        assertEquals("", IcyLiveStreamEngine.extractIcyField("StreamTitle='abc", "StreamTitle"));
        assertEquals("", IcyLiveStreamEngine.extractIcyField("StreamUrl='x';", "StreamTitle"));
    }
}

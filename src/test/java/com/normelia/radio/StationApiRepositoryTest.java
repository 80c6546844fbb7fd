package com.normelia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StationApiRepositoryTest {

    private static StationApiRepository.TrackSnapshot parse(String json) throws Exception {
        // ClassParameter names the parameter type, so the private method is still found when the
        // argument is null.
        return ReflectionHelpers.callStaticMethod(StationApiRepository.class, "parseTrackSnapshot",
                ClassParameter.from(JSONObject.class, json == null ? null : new JSONObject(json)));
    }

    private static StationApiRepository.TrackSnapshot track(String artist, String title) {
        // Only artist and title vary between test tracks; every other constructor argument is the
        // same fixed value.
        return new StationApiRepository.TrackSnapshot(1, artist, title, "", "", "", 200, 10, 190, false, "song");
    }

    @Test
    public void trackSnapshotReadsNumbersGivenAsStringsAndFillsDefaults() throws Exception {
        // The strings " 108 " and " Rocío " are trimmed, "201.5" becomes 201.5, the unreadable
        // "n/a" becomes 0.0, and a bare file name gets ALBUM_ART_BASE in front.
        StationApiRepository.TrackSnapshot t = parse("{\"song_id\":\" 108 \",\"artist\":\" Rocío \",\"title\":\"Ciudad\","
                + "\"duration\":\"201.5\",\"elapsed_sec\":\"12\",\"remaining_sec\":\"n/a\",\"album_art\":\"rocio.png\"}");
        assertEquals(108, t.songId);
        assertEquals("Rocío", t.artist);
        assertEquals(201.5, t.durationSec, 0.0);
        assertEquals(12.0, t.elapsedSec, 0.0);
        assertEquals(0.0, t.remainingSec, 0.0);
        assertEquals(StationApiRepository.ALBUM_ART_BASE + "rocio.png", t.albumArtUrl);

        // A number is truncated, while a decimal string is not an int at all.
        assertEquals(12, parse("{\"song_id\":12.9}").songId);
        assertEquals(0, parse("{\"song_id\":\"12.9\"}").songId);

        // Missing fields and a null duration give the defaults checked below: the station as
        // artist, "En Vivo 24/7" as title, kind "song", zero duration and no art URL.
        StationApiRepository.TrackSnapshot empty = parse("{\"duration\":null}");
        assertEquals("Example Station", empty.artist);
        assertEquals("En Vivo 24/7", empty.title);
        assertEquals("song", empty.assetKind);
        assertEquals(0.0, empty.durationSec, 0.0);
        assertEquals("", empty.albumArtUrl);
        assertNull(parse(null));
    }

    @Test
    public void albumArtUrlsResolveAgainstTheStationHost() {
        // An absolute URL is trimmed and kept as is. A path starting with a slash joins the
        // station host, and a bare name goes under /album-art/. The NO_IMAGE.JPG marker, blanks
        // and null all give "".
        assertEquals("https://cdn.example/a.jpg", StationApiRepository.resolveAlbumArtUrl(" https://cdn.example/a.jpg "));
        assertEquals("http://cdn.example/a.jpg", StationApiRepository.resolveAlbumArtUrl("http://cdn.example/a.jpg"));
        assertEquals("https://station.example/covers/a.png", StationApiRepository.resolveAlbumArtUrl("/covers/a.png"));
        assertEquals("https://station.example/album-art/a.png", StationApiRepository.resolveAlbumArtUrl("a.png"));
        assertEquals("", StationApiRepository.resolveAlbumArtUrl("NO_IMAGE.JPG"));
        assertEquals("", StationApiRepository.resolveAlbumArtUrl("  "));
        assertEquals("", StationApiRepository.resolveAlbumArtUrl(null));
    }

    @Test
    public void streamTitlesFindTheirServerTrackIgnoringAccentsCaseAndSuffixes() {
        StationApiRepository.TrackSnapshot live = track("Maná Nocturna", "Oye Cómo Late (En Vivo)");
        StationApiRepository.TrackSnapshot older = track("Los Búhos Eléctricos", "Débil Corazón");
        StationApiRepository.NowPlayingPayload payload = new StationApiRepository.NowPlayingPayload(
                live, Arrays.asList(track("Otra Banda", "Débil"), older), "", 0, Collections.emptyList(), false);

        // Accents, case and punctuation are ignored, and the "(En Vivo)" suffix on the server
        // title does not stop the match.
        assertSame(live, StationApiRepository.findMatchingServerTrack(payload, "MANA NOCTURNA", "¡oye como late!"));
        // History is searched in order; the artist decides between two containing titles.
        assertSame(older, StationApiRepository.findMatchingServerTrack(payload, "los buhos electricos", "Debil Corazon"));
        // No artist from the stream: the title alone matches.
        assertSame(live, StationApiRepository.findMatchingServerTrack(payload, "", "Oye Cómo Late"));
        // Even when the artist is known, no track matches unless some title matches.
        assertNull(StationApiRepository.findMatchingServerTrack(payload, "Otra Banda", "Rayos del Sol"));
        // A title made only of punctuation matches nothing, even when the artist matches exactly.
        assertNull(StationApiRepository.findMatchingServerTrack(payload, "Maná Nocturna", "¡¿?!"));
        assertNull(StationApiRepository.findMatchingServerTrack(null, "Maná Nocturna", "Oye Cómo Late"));
    }

    @Test
    public void durationsPrintAsMinutesAndSeconds() {
        // 185.6 s rounds to 186 s, giving 3:06. A negative value is shown as 0:00, and 3725 s
        // stays in minutes as 62:05 rather than becoming hours.
        assertEquals("3:06", StationApiRepository.formatDuration(185.6));
        assertEquals("0:00", StationApiRepository.formatDuration(-4));
        assertEquals("62:05", StationApiRepository.formatDuration(3725));
    }
}

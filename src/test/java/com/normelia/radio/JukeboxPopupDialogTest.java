/*
 * Drives the jukebox dialog under Robolectric and checks its search, request composer and voice
 * recorder against the servers the app queries in tests. The dialog is opened either from the main
 * screen's JUKEBOX button or built directly on a bare activity. Each test takes the dialog from
 * ShadowDialog.getLatestDialog and finds its inputs by walking the decor view. It polls with
 * MainActivityTest.waitFor because server answers arrive asynchronously. The normelia.standin.down
 * property is only set inside try/finally, so a simulated outage ends with the test that set it.
 */
package com.normelia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JukeboxPopupDialogTest {

    /**
     * Collects every EditText under the view in depth-first order; the tests rely on that order
     * being search, requester, dedication, so a layout change that moves a field shifts the
     * indexes used below.
     */
    private static List<EditText> inputs(View view) {
        List<EditText> out = new ArrayList<>();
        collectInputs(view, out);
        return out;
    }

    private static void collectInputs(View view, List<EditText> out) {
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectInputs(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * Matches whole shown strings only, so a text known by its start needs a stream over
     * RobolectricHost.shownTexts with startsWith instead.
     */
    private static boolean shows(View view, String text) {
        return RobolectricHost.shownTexts(view).contains(text);
    }

    @Test
    public void aTypoWithoutAccentsFindsTheArtistAndTheRequestShowsInTheDedications() throws Exception {
        View screen = MainActivityTest.launch();
        MainActivityTest.find(screen, "🎵  JUKEBOX").performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Waiting for a known title makes sure the first page of songs has loaded before the
        // search field is touched.
        assertTrue(MainActivityTest.waitFor(() -> shows(dialog, "Oye Cómo Late")));

        List<EditText> fields = inputs(dialog); // search, requester, dedication
        fields.get(0).setText("rocio penaloza");
        // The local preview narrows the loaded page at once, before the server search runs.
        assertTrue(shows(dialog, "Ciudad Sin Nombre"));
        assertFalse(shows(dialog, "Oye Cómo Late"));
        // The count comes from the server search, so it needs polling, unlike the local preview
        // check above.
        assertTrue(MainActivityTest.waitFor(() -> shows(dialog, "2 resultados de 26 canciones")));

        // find returns the first match in depth-first order, so this opens the composer for the
        // topmost listed song.
        MainActivityTest.find(dialog, "Pedir").performClick();
        String dedication = "Para la banda del turno de noche";
        fields.get(2).setText(dedication); // no name: the request goes out as Oyente App
        MainActivityTest.find(dialog, "Enviar Petición").performClick();
        // The confirmation continues after the requester's name, so it is matched by prefix.
        assertTrue(MainActivityTest.waitFor(() -> RobolectricHost.shownTexts(dialog).stream()
                .anyMatch(t -> t.startsWith("¡Listo, Oyente App!"))));
        // Only the last fuzzy_search event is checked, since earlier ones may exist; while the
        // list is empty, length() - 1 is -1 and getJSONObject throws, which the catch turns into
        // false so polling continues.
        assertTrue(MainActivityTest.waitFor(() -> {
            try {
                JSONArray searches = AnalyticsTrackerTest.events("fuzzy_search");
                JSONObject last = searches.getJSONObject(searches.length() - 1);
                return last.getJSONObject("params").getInt("matched_count") == 2
                        && last.getString("client_id").equals(AnalyticsTracker.getClientId(screen.getContext()));
            } catch (Exception e) {
                return false;
            }
        }));

        MainActivityTest.find(dialog, "✕ Cerrar").performClick();
        // After closing, the dedication must appear on the main screen wrapped in curly quotes.
        assertTrue(MainActivityTest.waitFor(() -> shows(screen, "“" + dedication + "”")));
    }

    @Test
    public void aRefusedRequestKeepsTheComposerAndAFailedSearchSaysSo() {
        RobolectricHost.prepare(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Passing a query to show opens the dialog already searching, so the result count appears
        // without typing.
        new JukeboxPopupDialog(activity, new StationApiRepository(), null).show("los buhos");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(MainActivityTest.waitFor(() -> shows(dialog, "2 resultados de 26 canciones")));

        // The server refuses a name over 40 characters: its message shows, the composer stays.
        MainActivityTest.find(dialog, "Pedir").performClick();
        List<EditText> fields = inputs(dialog);
        // The name is 51 characters, past the 40-character limit named in the server's message.
        fields.get(1).setText("Oyente con un nombre demasiado largo para la cabina");
        fields.get(2).setText("Hola");
        MainActivityTest.find(dialog, "Enviar Petición").performClick();
        assertTrue(MainActivityTest.waitFor(() -> shows(dialog, "El nombre pasa de 40 caracteres.")));
        // The composer heading still showing and the dedication kept prove the refusal neither
        // closed nor reset the composer; the submit button must also be enabled again for another
        // try.
        assertTrue(shows(dialog, "CONFIRMAR PETICIÓN EN VIVO"));
        assertEquals("Hola", fields.get(2).getText().toString());
        TextView submit = MainActivityTest.find(dialog, "Enviar Petición");
        assertNotNull(submit);
        assertTrue(submit.isEnabled());

        // With the station down, the search reports the error in the list and the badge stays.
        System.setProperty("normelia.standin.down", "station.example");
        try {
            fields.get(0).setText("velvet");
            assertTrue(MainActivityTest.waitFor(() -> shows(dialog, "Error al consultar Jukebox: HTTP 503")));
            // The earlier result count is still shown, so a failed search leaves the badge as it
            // was.
            assertTrue(shows(dialog, "2 resultados de 26 canciones"));
        } finally {
            System.clearProperty("normelia.standin.down");
        }
    }

    @Test
    public void aVoiceClipPausesTheStreamOnceTheMicIsGrantedAndATooShortOneIsDropped() {
        View screen = MainActivityTest.launch();
        // The stream is started first so the test can see recording pause it.
        RadioPlaybackService service = RadioPlaybackServiceTest.playFromScreen(screen);
        MainActivityTest.find(screen, "🎵  JUKEBOX").performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(MainActivityTest.waitFor(() -> shows(dialog, "Oye Cómo Late")));
        MainActivityTest.find(dialog, "Pedir").performClick();

        // The system answers the prompt to the activity, which hands it to the dialog.
        MainActivityTest.find(dialog, "\ud83c\udf99\ufe0f Grabar (12s)").performClick();
        // Tapping record without the permission must request it with the dialog's own request
        // code.
        assertEquals(JukeboxPopupDialog.REQ_CODE_RECORD_AUDIO, shadowOf(MainActivityTest.activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric does not deliver the result by itself, so the test calls the activity's
        // callback directly, which passes it on to the dialog.
        MainActivityTest.activity.onRequestPermissionsResult(JukeboxPopupDialog.REQ_CODE_RECORD_AUDIO,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(service.isPlaying());
        assertTrue(RobolectricHost.shownTexts(dialog).stream().anyMatch(t -> t.startsWith("🔴 GRABANDO")));

        // The host's recorder writes no audio: stopping drops the clip, and the stream comes back.
        RobolectricHost.run(1200);
        TextView stop = (TextView) RobolectricHost.shownTexts(dialog).stream().filter(t -> t.startsWith("⏹ Detener"))
                .findFirst().map(t -> MainActivityTest.find(dialog, t)).orElseThrow();
        stop.performClick();
        assertTrue(shows(dialog, "Grabación muy corta (mínimo 1.2s). Intenta grabar de nuevo."));
        // Playback resumes asynchronously, so up to 15000 ms are allowed for the service to report
        // playing again.
        RadioPlaybackServiceTest.runUntil(service::isPlaying, 15000);
    }
}

/*
 * Drives the consultation settings screen under Robolectric against a local content server, which
 * is started and pointed at before each test and stopped after it. The single test builds the
 * settings activity and clicks its country row. It reads the intent that click recorded, builds
 * the country page from that same intent, and finally checks that the back button finishes
 * settings.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ConsultationSettingActivityTest {
    @Before
    public void startServer() throws Exception {
        // Whatever ContentServer.start returns is handed to Start.pointAtServer before any
        // activity is built, so the screens built in the test send their requests to this server.
        Start.pointAtServer(ContentServer.start(0));
    }

    @After
    public void stopServer() {
        // Stopping in @After runs even when an assertion has failed, so every start is paired with
        // a stop.
        ContentServer.stop();
    }

    /** Without a licence the consultation settings still open: the country row opens the country page, which opens too; back closes settings. */
    @Test
    public void countryRowOpensCountryPage() {
        ConsultationSettingActivity settings = Robolectric.buildActivity(ConsultationSettingActivity.class).setup().get();
        // Runs the tasks posted during setup, so the feedback button's visibility is read from the
        // finished layout.
        ShadowLooper.idleMainLooper();
        assertTrue(settings.findViewById(R.id.btn_send_feedback).isShown());
        settings.findViewById(R.id.btn_change_country).performClick();
        // Robolectric records started intents instead of launching them, and the next one recorded
        // is the country row's.
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(ConsultationCountryActivity.class.getName(), next.getComponent().getClassName());

        // Building the country page from the recorded intent hands it whatever extras the settings
        // screen put on that intent.
        ConsultationCountryActivity country = Robolectric.buildActivity(ConsultationCountryActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(country.isFinishing());

        // Back is clicked after the country page is built; the only check is that settings is
        // finishing.
        settings.findViewById(R.id.btn_setting_back).performClick();
        assertTrue(settings.isFinishing());
    }
}

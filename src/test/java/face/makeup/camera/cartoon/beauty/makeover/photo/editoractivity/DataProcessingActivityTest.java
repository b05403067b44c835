/*
 * Runs the data processing screen with an exclusive-mode campaign id and checks three results. The
 * activity finishes, it starts the camera with the campaign's action URL as the intent's data, and
 * the content server has logged a getExclusiveMakeup request carrying the id. The server is
 * started inside the test. It is stopped after the test, and the campaign state is reset at the
 * same time.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import contentserver.ContentServer;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ExclusiveModeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DataProcessingActivityTest {
    @After
    public void stopServer() {
        ContentServer.stop();
        ExclusiveModeUnit.reset(); // the campaign ends with its session, not with the test's process
    }

    /** A campaign id asks the server for the campaign, then opens its action URL (the lipstick camera). */
    @Test
    public void exclusiveModeIdEntersTheCampaignAndOpensItsCamera() throws Exception {
        // The app is pointed at the server before the activity is built, so the campaign request
        // goes to this server.
        Start.pointAtServer(ContentServer.start(0));
        // The campaign id is passed in the EXCLUSIVE_MODE_ID extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DataProcessingActivity.class)
                .putExtra("EXCLUSIVE_MODE_ID", "spring-campaign");
        DataProcessingActivity activity = Robolectric.buildActivity(DataProcessingActivity.class, intent).setup().get();
        // Polls for up to 2000 rounds of 50 ms, stopping early once the activity finishes; a
        // timeout shows up in the assertion after the loop.
        for (int i = 0; i < 2000 && !activity.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue("entered and finished", activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
        // The expected data is the action URL that the test server returns for spring-campaign,
        // and it is checked unchanged.
        assertEquals("ymk://action_makeupcam/lipstick?SkuGuid=sku-lip-velvet&SkuItemGuid=sku-lip-velvet-01", next.getDataString());
        // The logged request is matched by its path prefix and by the id parameter, so other query
        // parameters and their order do not affect the check.
        assertTrue(ContentServer.requests().stream().anyMatch(r -> r.startsWith("/service/V2/getExclusiveMakeup?") && r.contains("exclusiveId=spring-campaign")));
    }
}

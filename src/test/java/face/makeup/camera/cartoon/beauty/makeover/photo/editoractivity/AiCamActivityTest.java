/*
 * Checks the AI camera hand-off end to end against a local content server. The test runs the
 * splash, opens AiCamActivity with category extras and taps its shot button. It then waits for a
 * started intent carrying a "Guid" extra and checks the request sent, the target CameraActivity
 * and the back target. Finally it starts the camera with that intent and waits until
 * MakeupSpecManager reports the same look.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.pf.makeupcam.camera.MakeupSpecManager;

import contentserver.ContentServer;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AiCamActivityTest {
    @After
    public void stopServer() {
        // JUnit runs this after each test even when the test fails, so the server started inside
        // the test never outlives it.
        ContentServer.stop();
    }

    /**
     * A shot is uploaded for look recognition and the recognised look opens in the live
     * camera, which applies it; the camera's back target returns to this screen.
     */
    @Test
    public void shotIsRecognisedAndItsLookOpens() throws Exception {
        // Pointing the app at the started server sends its requests there, and
        // ContentServer.requests() can later list them.
        Start.pointAtServer(ContentServer.start(0));
        // Granting these permissions up front makes the activities' permission checks pass, so no
        // prompt interrupts the flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Advances the main looper by two seconds of clock time so the splash's delayed work runs
        // before the camera screen opens.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The "c_id" value "7" must reappear in the look-transfer request checked below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AiCamActivity.class).putExtra("c_id", "7").putExtra("rev", "2").putExtra("classRev", "3");
        AiCamActivity activity = Robolectric.buildActivity(AiCamActivity.class, intent).setup().get();
        // Twenty rounds of idling with 50 ms real sleeps, about one second, let work on other
        // threads post its results to the main looper.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        activity.findViewById(R.id.ai_cam_shot_button).performClick();
        Intent next = null;
        // Polls up to 2000 rounds of 50 ms, about 100 seconds, and stops as soon as a match is
        // found.
        for (int i = 0; i < 2000 && next == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            // Drains every intent started so far and keeps the first one with a "Guid" extra;
            // intents without one are skipped.
            for (Intent n = shadowOf(activity).getNextStartedActivity(); n != null && next == null; n = shadowOf(activity).getNextStartedActivity()) {
                next = n.hasExtra("Guid") ? n : null;
            }
        }
        assertNotNull("the recognised look opens", next);
        assertEquals("look-rose-office", next.getStringExtra("Guid"));
        assertTrue(ContentServer.requests().stream().anyMatch(r -> r.startsWith("/api/look-transfer?") && r.contains("c_id=7")));
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
        // The screen finishes itself once it has handed the look to the camera.
        assertTrue(activity.isFinishing());
        Intent back = next.getParcelableExtra(activity.getString(R.string.BACK_TARGET_INTENT));
        assertEquals(AiCamActivity.class.getName(), back.getComponent().getClassName());

        // Clearing the look first means the guid checked below can only come from this camera
        // start.
        MakeupSpecManager.getInstance().clearLook();
        Robolectric.buildActivity(CameraActivity.class, next).setup();
        for (int i = 0; i < 2000 && !"look-rose-office".equals(MakeupSpecManager.getInstance().getLookGuid()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals("look-rose-office", MakeupSpecManager.getInstance().getLookGuid());
    }
}

package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LauncherActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.SplashActivity;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VideoConsultationActivityTest {
    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /** After the splash, the in-call screen opened without a meeting (MEETING_INFO) closes and returns home. */
    @Test
    public void withoutMeetingReturnsHome() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoConsultationActivity.class).putExtra("FROM_DEEPLINK", true);
        // It finishes in onCreate, so (as on a device) it is not started afterwards.
        VideoConsultationActivity activity = Robolectric.buildActivity(VideoConsultationActivity.class, intent).create().get();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
    }
}

/*
 * Follows a notification click through two hops under Robolectric. The receiver's onReceive gets
 * only a context, so the intent it starts is read from the application's shadow. That intent then
 * builds DeepLinkActivity, whose own started intent must name CameraActivity and carry the same
 * link. The click's id is checked through PushListener's last-clicked record, which the receiver
 * is expected to set.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.push.PushListener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.CameraActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.DeepLinkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {
    /** A notification click opens DeepLinkActivity with its link and extras, which opens the camera. */
    @Test
    public void clickOpensTheLinkThroughDeepLinkActivity() {
        // Robolectric starts with external storage unmounted, so it is marked mounted before the
        // receiver and the activities run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        String link = "ymk://action_makeupcam/lipstick?PaletteGuid=lipstick_palette_01_19&PatternGuid=patten_lipstick_03";
        Intent click = new Intent().setData(Uri.parse(link))
            .putExtra(PushListener.EXTRA_NID, "n42").putExtra("INTENT_EXTRA_NOTIFICATION_NAME", "B");

        // A fresh receiver gets the application context, as the system would pass it.
        new NotificationReceiver().onReceive(app, click);

        Intent deepLink = shadowOf(app).getNextStartedActivity();
        assertEquals(DeepLinkActivity.class.getName(), deepLink.getComponent().getClassName());
        assertEquals(link, deepLink.getDataString());
        assertEquals("B", deepLink.getStringExtra("INTENT_EXTRA_NOTIFICATION_NAME"));
        // A start from a context that is not an activity needs FLAG_ACTIVITY_NEW_TASK, so the
        // receiver must add it to the intent.
        assertTrue((deepLink.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("n42", PushListener.getLastClickedId());

        DeepLinkActivity activity = Robolectric.buildActivity(DeepLinkActivity.class, deepLink).setup().get();
        // Idling the main looper lets DeepLinkActivity run work it posted during setup before its
        // started intent is read.
        ShadowLooper.idleMainLooper();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // The link reaches the camera unchanged, query string included.
        assertEquals(link, camera.getDataString());
    }
}

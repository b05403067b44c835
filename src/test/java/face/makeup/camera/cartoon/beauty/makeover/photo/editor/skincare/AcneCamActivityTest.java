package face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AcneCamActivityTest {
    /** Job 25: the acne camera opens with the intent the skin camera sends, shows its score views, and its back returns there. */
    @Test
    public void acneCameraOpensFromTheSkinCameraAndGoesBack() throws Exception {
        Intent fromSkinCam = new Intent().putExtra(RuntimeEnvironment.getApplication().getString(R.string.BACK_TARGET_CLASS), SkinCareActivity.class);
        AcneCamActivity activity = SkinCareActivityTest.open(AcneCamActivity.class, fromSkinCam).get();
        assertTrue(activity.findViewById(R.id.cameraGLSurfaceView).isShown());
        assertNotNull(activity.findViewById(R.id.skin_care_gea));
        activity.findViewById(R.id.cameraBackButton).performClick();
        ShadowLooper.idleMainLooper();
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && !SkinCareActivity.class.getName().equals(next.getComponent().getClassName()));
        assertNotNull("back opens the skin camera", next);
        assertTrue(activity.isFinishing());
    }
}

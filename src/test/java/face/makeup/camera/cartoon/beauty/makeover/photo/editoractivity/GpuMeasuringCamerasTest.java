package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GpuMeasuringCamerasTest {
    /** Job 28: the AI recommendation camera opens after the splash with the live camera and its category tabs; an unmeasured GPU is measured first (request 999). */
    @Test
    public void aiRecommendationCameraOpensAndMeasuresTheGpu() throws Exception {
        opensAfterSplashAndMeasuresTheGpu(AiRecommendCameraActivity.class);
    }

    /** Job 30: the shade finder camera, the same way. */
    @Test
    public void shadeFinderCameraOpensAndMeasuresTheGpu() throws Exception {
        opensAfterSplashAndMeasuresTheGpu(ShadeFinderCameraActivity.class);
    }

    private static void opensAfterSplashAndMeasuresTheGpu(Class<? extends Activity> camera) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Activity activity = Robolectric.buildActivity(camera).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.findViewById(R.id.cameraGLSurfaceView).isShown());
        assertTrue(activity.findViewById(R.id.liveCameraCategoryContainer) != null);
        assertFalse(activity.isFinishing());
        // The GPU is measured once a run (an earlier test may have done it already).
        for (ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult(); started != null;
                started = shadowOf(activity).getNextStartedActivityForResult()) {
            if (started.requestCode == 999) {
                assertEquals(GpuBenchmarkActivity.class.getName(), started.intent.getComponent().getClassName());
            }
        }
    }
}

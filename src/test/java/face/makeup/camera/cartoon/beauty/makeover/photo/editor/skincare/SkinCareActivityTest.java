package face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.GpuBenchmarkActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SkinCareActivityTest {
    /**
     * Job 24: after the splash, the skin camera opens and first measures the GPU; back from the
     * benchmark it shows the live preview (no result yet); its acne button opens the acne check.
     */
    @Test
    public void skinCameraOpensAndLeadsToTheAcneCheck() throws Exception {
        ActivityController<SkinCareActivity> screen = open(SkinCareActivity.class, new Intent());
        SkinCareActivity activity = screen.get();
        ShadowActivity.IntentForResult benchmark = shadowOf(activity).getNextStartedActivityForResult();
        GpuBenchmarkActivity gpu = Robolectric.buildActivity(GpuBenchmarkActivity.class, benchmark.intent).setup().get();
        for (int i = 0; i < 200 && !gpu.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        shadowOf(activity).receiveResult(benchmark.intent, Activity.RESULT_OK, null);
        screen.pause().resume();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.findViewById(R.id.cameraGLSurfaceView).isShown());
        assertFalse("no result before a check", activity.findViewById(R.id.detail_image).isShown());
        activity.findViewById(R.id.dectecAcneBtn).performClick();
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && !AcneCamActivity.class.getName().equals(next.getComponent().getClassName()));
        assertEquals(AcneCamActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(SkinCareActivity.class, next.getSerializableExtra(activity.getString(R.string.BACK_TARGET_CLASS)));
        assertTrue(activity.isFinishing());
    }

    /** Opens a skin-care screen as a person would: after the splash, with the camera allowed. */
    static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ActivityController<T> activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup();
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return activity;
    }
}

/*
 * Exercises the acne camera under Robolectric along three routes. In the first it opens from the
 * skin camera and is sent back. In the second it is fed three drawn face frames until it grades
 * acne and stores a diary record. In the third it cold-starts and detours through the splash.
 * Helpers from SkinCareActivityTest open activities, pass the benchmark, wait for the camera and
 * draw frames. Private fields are read or reset by name, so renaming cameraCtrl, captures or the
 * splash and benchmark statics breaks these tests.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.AcneDaily;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.SkinCareDaily;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AcneCamActivityTest {
    /** The acne camera opens with the intent the skin camera sends, shows its score views, and its back returns there. */
    @Test
    public void acneCameraOpensFromTheSkinCameraAndGoesBack() throws Exception {
        // The extra's key is a string resource and its value is the class to return to, as the
        // skin camera would send it.
        Intent fromSkinCam = new Intent().putExtra(RuntimeEnvironment.getApplication().getString(R.string.BACK_TARGET_CLASS), SkinCareActivity.class);
        AcneCamActivity activity = SkinCareActivityTest.open(AcneCamActivity.class, fromSkinCam).get();
        assertTrue(activity.findViewById(R.id.cameraGLSurfaceView).isShown());
        assertNotNull(activity.findViewById(R.id.skin_care_gea));
        activity.findViewById(R.id.cameraBackButton).performClick();
        ShadowLooper.idleMainLooper();
        Intent next;
        // Other screens may be started before the back target, so started intents are drained
        // until one names SkinCareActivity. A null ends the loop and fails the next assertion.
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && !SkinCareActivity.class.getName().equals(next.getComponent().getClassName()));
        assertNotNull("back opens the skin camera", next);
        assertTrue(activity.isFinishing());
    }

    /**
     * The face is taken from the front, turned left and turned right (each shot after its
     * countdown); the red spots on the cheeks give an acne grade, which the diary button stores.
     */
    @Test
    public void threeShotsOfAFaceGiveAnAcneGradeStoredInTheDiary() throws Exception {
        ActivityController<SkinCareActivity> skinCam = SkinCareActivityTest.open(SkinCareActivity.class, new Intent());
        SkinCareActivityTest.passBenchmark(skinCam);
        skinCam.get().findViewById(R.id.dectecAcneBtn).performClick();
        Intent fromSkinCam;
        // The intent found is reused as is, so the acne camera gets exactly the extras the skin
        // camera put on it.
        do {
            fromSkinCam = shadowOf(skinCam.get()).getNextStartedActivity();
        } while (!AcneCamActivity.class.getName().equals(fromSkinCam.getComponent().getClassName()));
        AcneCamActivity activity = SkinCareActivityTest.open(AcneCamActivity.class, fromSkinCam).get();
        Dialog tutorial = ShadowDialog.getLatestDialog(); // shown on the first visit
        if (tutorial != null) {
            tutorial.dismiss();
        }
        // ctrl and camera both come from the first fragment's cameraCtrl field. awaitCamera
        // returns the Camera that the preview frames are fed into.
        Object ctrl = ReflectionHelpers.getField(activity.getSupportFragmentManager().getFragments().get(0), "cameraCtrl");
        Camera camera = SkinCareActivityTest.awaitCamera(activity.getSupportFragmentManager().getFragments().get(0), "cameraCtrl");
        // The captures list is fetched once and polled below; its size counts the shots taken.
        List<?> shots = ReflectionHelpers.getField(ctrl, "captures");
        // Head turns for the front, left and right shots, in that order. Each shot is drawn with 6
        // spots, the count asserted per side later.
        float[] turns = {0f, -0.5f, 0.5f};
        for (int shot = 0; shot < 3; shot++) {
            byte[] face = SkinCareActivityTest.frame(camera, SkinCareActivityTest.FACE, turns[shot], 6);
            // Frames are fed until captures grows past the current shot index, up to 1000 tries.
            // Each frame is cloned so the callback gets a fresh buffer, and 300 ms of looper time
            // lets the countdown advance.
            for (int i = 0; i < 1000 && shots.size() == shot; i++) {
                shadowOf(camera).invokePreviewCallback(face.clone());
                ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
            // Each shot's confirmation is accepted by its OK text; answer does nothing when no
            // dialog is showing.
            answer(activity.getString(R.string.dialog_Ok));
        }
        assertEquals(3, shots.size());
        // The prompt after the third shot is answered No, and then the save-to-diary view is
        // polled for up to 1000 times 50 ms.
        answer(activity.getString(R.string.btn_no));
        View save = activity.findViewById(R.id.saveTodiary);
        for (int i = 0; i < 1000 && !save.isShown(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // isShown only checks visibility up the tree, so a positive height is checked to show the
        // view was also laid out.
        assertTrue("Save to diary is on the screen", save.getHeight() > 0);
        // The one-week record count is taken before the click, so the wait below can tell a new
        // record from older ones.
        int stored = AcneDaily.getRecords(SkinCareDaily.Period.TITLE_1W).size();
        save.performClick();
        for (int i = 0; i < 1000 && AcneDaily.getRecords(SkinCareDaily.Period.TITLE_1W).size() == stored; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // lastEntry reads the entry with the highest key, taken here as the record just saved.
        AcneDaily.AcneRecord record = AcneDaily.getRecords(SkinCareDaily.Period.TITLE_1W).lastEntry().getValue();
        assertEquals("six red spots a side", 6, record.frontFacePimple);
        assertEquals(6, record.leftFacePimple);
        // Six spots on a side falls in the 3 to 10 band, which gives grade 2.
        assertEquals("3 to 10 pimples: grade 2", 2, record.geaGrade);
        // Deleting the record keeps it out of the stored diary that other tests read.
        AcneDaily.deleteRecord(record);
    }

    /**
     * From a link while the app is not running (no splash and no camera benchmark in the
     * process), the acne camera comes back through the splash and opens its camera.
     */
    @Test
    public void coldAcneCameraOpensItsCameraAfterTheSplash() throws Exception {
        // The front camera and the permissions are set up here directly, because this activity is
        // built without the SkinCareActivityTest helpers.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // A new process: no splash and no camera benchmark have run in it.
        ReflectionHelpers.setStaticField(SplashActivity.class, "initialized", false);
        // These statics are private, so they are reset through reflection by name; all three must
        // be cleared for the acne camera to treat the process as new.
        ReflectionHelpers.setStaticField(SplashActivity.class, "launchReady", false);
        ReflectionHelpers.setStaticField(QuickLaunchPreferenceHelper.Benchmark.class, "previewResolution", null);
        AcneCamActivity cold = Robolectric.buildActivity(AcneCamActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AcneCamActivity.class)).setup().get();
        // With those statics cleared, the acne camera finishes at once and starts the splash.
        assertTrue(cold.isFinishing());
        Intent splash;
        do {
            splash = shadowOf(cold).getNextStartedActivity();
        } while (!SplashActivity.class.getName().equals(splash.getComponent().getClassName()));
        SplashActivity splashActivity = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        // 1100 ms of looper time is the same span SkuDownloadTest.awaitSkus idles after a splash
        // before reading the next started screen.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        Intent back = shadowOf(splashActivity).getNextStartedActivity();
        // The splash hands control back to the acne camera that sent it, not to the home screen.
        assertEquals(AcneCamActivity.class.getName(), back.getComponent().getClassName());
        AcneCamActivity activity = Robolectric.buildActivity(AcneCamActivity.class, back).setup().get();
        // The camera fragment is added after setup, so the fragment list is polled before fragment
        // 0 is read. get(0) throws if the fragment never appears.
        for (int i = 0; i < 1000 && activity.getSupportFragmentManager().getFragments().isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        SkinCareActivityTest.awaitCamera(activity.getSupportFragmentManager().getFragments().get(0), "cameraCtrl");
        // Not finishing on this second start shows that the splash left the process ready.
        assertFalse(activity.isFinishing());
    }

    /** Clicks the button with the text on the dialog showing, if any. */
    private static void answer(String text) {
        // Idling first lets a dialog posted by the last step appear; idling after lets the clicked
        // button's posted work run.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog can return a dialog that was already dismissed, so isShowing is checked
        // as well.
        if (dialog != null && dialog.isShowing()) {
            clickText(dialog.getWindow().getDecorView(), text);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Walks the view tree depth first and clicks every TextView whose text equals the given
     * string. Buttons are TextViews, so they match too. contentEquals compares characters only, so
     * styled text still matches.
     */
    static void clickText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}

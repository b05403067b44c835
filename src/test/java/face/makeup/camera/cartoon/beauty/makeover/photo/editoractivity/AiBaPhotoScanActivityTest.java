package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.pf.cameraview.StillImageDevice;
import com.pf.makeupcam.camera.MakeupSpecManager;

import contentserver.ContentServer;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.VideoConsultationUserActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AiBaPhotoScanActivityTest {
    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /**
     * A face too small for the advisor is refused before any upload; with the server stopped the
     * upload fails. Both end in the app's own error dialog, and its OK closes the scan.
     */
    @Test
    public void refusedPhotoOrStoppedServerShowsTheError() throws Exception {
        // The device has its storage mounted (Robolectric's starts unmounted).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Start.pointAtServer(ContentServer.start(0));
        File small = new File(RuntimeEnvironment.getApplication().getFilesDir(), "small.jpg");
        // Shown fitted to the screen (320 wide), the face box in this strip is 160x40.
        AiBaPhotoPickerActivityTest.writePhoto(small, 480, 120);
        AiBaPhotoScanActivity scan = scan(small);
        assertNotNull(VideoConsultationUserActivityTest.find(dialogView(), scan.getString(R.string.ai_ba_face_incorrect_message)));
        assertFalse(ContentServer.requests().stream().anyMatch(r -> r.startsWith("/service/V2/uploadForAIBA")));

        ContentServer.stop();
        File selfie = new File(RuntimeEnvironment.getApplication().getFilesDir(), "selfie.jpg");
        AiBaPhotoPickerActivityTest.writePhoto(selfie, 480, 640);
        scan = scan(selfie);
        assertNotNull(VideoConsultationUserActivityTest.find(dialogView(), scan.getString(R.string.ai_ba_face_incorrect_message)));
        assertNull(shadowOf(scan).getNextStartedActivity());
        VideoConsultationUserActivityTest.find(dialogView(), scan.getString(R.string.dialog_Ok)).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(scan.isFinishing());
    }

    /**
     * The advisor's scan from its camera: after the splash it opens live; its shot closes it and the
     * scan of the shot uploads the face and opens the result page; a photo chosen later is scanned itself.
     */
    @Test
    public void cameraShotIsScannedAndOpensTheResultPage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Start.pointAtServer(ContentServer.start(0));
        startApp();
        // The camera sees a face (a skin-toned frame).
        AiBaPhotoPickerActivityTest.writePhoto(StillImageDevice.defaultFile(RuntimeEnvironment.getApplication()), 480, 640);
        AiBaCameraActivity camera = Robolectric.buildActivity(AiBaCameraActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View shot = camera.findViewById(R.id.capture_button);
        assertTrue("Shot shows at a finger's size", shot.isShown() && Math.min(shot.getWidth(), shot.getHeight()) >= 40 * shot.getResources().getDisplayMetrics().density);
        shot.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(camera.isFinishing());
        Intent scanIntent = shadowOf(camera).getNextStartedActivity();
        assertEquals(AiBaPhotoScanActivity.class.getName(), scanIntent.getComponent().getClassName());
        AiBaPhotoScanActivity scan = AiBaPhotoPickerActivityTest.openScan(scanIntent);
        Intent result = null;
        for (int i = 0; i < 2000 && result == null; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            for (Intent next = shadowOf(scan).getNextStartedActivity(); next != null && result == null; next = shadowOf(scan).getNextStartedActivity()) {
                result = AiBaResultPageActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
            }
        }
        assertNotNull("the result page is opened", result);
        assertTrue(ContentServer.requests().stream().anyMatch(r -> r.startsWith("/service/V2/uploadForAIBA?")));

        // A photo chosen afterwards is the one scanned, not the shot: this strip's face is too small.
        File small = new File(RuntimeEnvironment.getApplication().getFilesDir(), "small.jpg");
        AiBaPhotoPickerActivityTest.writePhoto(small, 480, 120);
        AiBaPhotoScanActivity second = scan(small);
        assertNotNull(VideoConsultationUserActivityTest.find(dialogView(), second.getString(R.string.ai_ba_face_incorrect_message)));
    }

    /** Trying a look live: after the splash the advisor's try-look camera opens and applies the look it is given. */
    @Test
    public void tryLookCameraAppliesTheLook() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        startApp();
        MakeupSpecManager.getInstance().clearLook();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AiBaTryLookCameraActivity.class).putExtra("Guid", "look-rose-office");
        AiBaTryLookCameraActivity camera = Robolectric.buildActivity(AiBaTryLookCameraActivity.class, intent).setup().get();
        for (int i = 0; i < 2000 && !"look-rose-office".equals(MakeupSpecManager.getInstance().getLookGuid()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals("look-rose-office", MakeupSpecManager.getInstance().getLookGuid());
        assertFalse(camera.isFinishing());
    }

    /** Opens the app at its splash, with the camera allowed, as a person's first start does. */
    private static void startApp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    private static AiBaPhotoScanActivity scan(File photo) throws Exception {
        ShadowDialog.reset();
        AiBaPhotoScanActivity scan = Robolectric.buildActivity(AiBaPhotoScanActivity.class,
                new Intent().putExtra("AI_BA_IMAGE_PATH", photo.getAbsolutePath())).setup().get();
        for (int i = 0; i < 2000 && ShadowDialog.getLatestDialog() == null; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertNotNull("an error dialog shows", ShadowDialog.getLatestDialog());
        return scan;
    }

    private static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }
}

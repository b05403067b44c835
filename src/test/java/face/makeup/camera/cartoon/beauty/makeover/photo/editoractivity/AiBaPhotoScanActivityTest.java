package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
        assertNotNull(find(dialogView(), scan.getString(R.string.ai_ba_face_incorrect_message)));
        assertFalse(ContentServer.requests().stream().anyMatch(r -> r.startsWith("/service/V2/uploadForAIBA")));

        ContentServer.stop();
        File selfie = new File(RuntimeEnvironment.getApplication().getFilesDir(), "selfie.jpg");
        AiBaPhotoPickerActivityTest.writePhoto(selfie, 480, 640);
        scan = scan(selfie);
        assertNotNull(find(dialogView(), scan.getString(R.string.ai_ba_face_incorrect_message)));
        assertNull(shadowOf(scan).getNextStartedActivity());
        find(dialogView(), scan.getString(R.string.dialog_Ok)).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(scan.isFinishing());
    }

    private static AiBaPhotoScanActivity scan(File photo) throws Exception {
        ShadowDialog.reset();
        AiBaPhotoScanActivity scan = Robolectric.buildActivity(AiBaPhotoScanActivity.class,
                new Intent().putExtra("AI_BA_IMAGE_PATH", photo.getAbsolutePath())).setup().get();
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == null; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertNotNull("an error dialog shows", ShadowDialog.getLatestDialog());
        return scan;
    }

    private static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

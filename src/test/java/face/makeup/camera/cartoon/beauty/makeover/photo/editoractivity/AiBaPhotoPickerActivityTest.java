package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import contentserver.ContentServer;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ActionUrlHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AiBaPhotoPickerActivityTest {
    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /**
     * A sample photo (downloaded with the brand's promotion pages) is picked, its face is
     * found, cropped and uploaded, and the result page opens with the looks the server answered.
     */
    @Test
    public void pickedSamplePhotoIsScannedAndOpensTheResultPage() throws Exception {
        // The device has its storage mounted (Robolectric's starts unmounted).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Start.pointAtServer(ContentServer.start(0));
        File folder = new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_promotion_page/"
                + ActionUrlHelper.toFolderName(ConsultationModeUnit.getBrandSetting().brandId) + "/assets/images/aiba/");
        folder.mkdirs();
        writePhoto(new File(folder, "look1s.jpg"), 120, 160);
        writePhoto(new File(folder, "look1.jpg"), 480, 640);

        AiBaPhotoPickerActivity picker = Robolectric.buildActivity(AiBaPhotoPickerActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView grid = picker.findViewById(R.id.photosDisplayRecyclerView);
        assertEquals("only the thumbnail is listed", 1, grid.getAdapter().getItemCount());
        grid.measure(480, 800);
        grid.layout(0, 0, 480, 800);
        grid.getChildAt(0).performClick();
        Intent scanIntent = shadowOf(picker).getNextStartedActivity();
        assertEquals(AiBaPhotoScanActivity.class.getName(), scanIntent.getComponent().getClassName());
        assertEquals(new File(folder, "look1.jpg").getAbsolutePath(), scanIntent.getStringExtra("AI_BA_IMAGE_PATH"));

        AiBaPhotoScanActivity scan = openScan(scanIntent);
        Intent result = null;
        for (int i = 0; i < 2000 && result == null; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            result = shadowOf(scan).getNextStartedActivity();
        }
        assertNotNull("the result page is opened", result);
        assertTrue(ContentServer.requests().stream().anyMatch(r -> r.startsWith("/service/V2/uploadForAIBA?") && r.contains("fileId=1")));
        // What was uploaded is the face, cropped and scaled to a shorter side of 160.
        try (java.io.InputStream in = new java.net.URL(ContentServer.url() + "/files/uploads/1").openStream()) {
            Bitmap face = BitmapFactory.decodeStream(in);
            assertEquals(160, Math.min(face.getWidth(), face.getHeight()));
        }
        assertEquals(AiBaResultPageActivity.class.getName(), result.getComponent().getClassName());
        assertTrue(result.getBooleanExtra("AI_BA_IS_SAMPLE_PHOTO", false));
        assertTrue("the face crop is saved", new File(result.getStringExtra("AI_BA_AVATAR_IMAGE_PATH")).length() > 0);

        AiBaResultPageActivity page = Robolectric.buildActivity(AiBaResultPageActivity.class, result).setup().get();
        RecyclerView looks = page.findViewById(R.id.similarResultRecyclerView);
        for (int i = 0; i < 1000 && looks.getAdapter() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // The preview of the best match, then the three looks the server matched.
        assertEquals(4, looks.getAdapter().getItemCount());
        looks.measure(480, 2000);
        looks.layout(0, 0, 480, 2000);
        assertEquals("Rose Office 92%", ((TextView) looks.getChildAt(0).findViewById(R.id.similarPercentText)).getText().toString());
    }

    /**
     * Before the brand's promotion pages (and their photos) are downloaded, the picker
     * opens with an empty grid. (JUnit runs this case after the one above, by its name: the
     * picker resolves its folder once for the class.)
     */
    @Test
    public void photoPickerShowsAnEmptyGridBeforeThePhotosAreDownloaded() {
        // The folder the picker reads holds nothing yet.
        File folder = new File(ReflectionHelpers.<String>getStaticField(AiBaPhotoPickerActivity.class, "photoDirectory"));
        File[] old = folder.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        folder.delete();

        AiBaPhotoPickerActivity picker = Robolectric.buildActivity(AiBaPhotoPickerActivity.class).setup().get();
        RecyclerView grid = picker.findViewById(R.id.photosDisplayRecyclerView);
        assertEquals(0, grid.getAdapter().getItemCount());
    }

    /**
     * Opens the scan as setup() does, with its scan animation looping as on a device: Robolectric
     * caps an endless repeat at one, so a slow upload would outlast the animation that opens the result.
     */
    static AiBaPhotoScanActivity openScan(Intent intent) {
        ActivityController<AiBaPhotoScanActivity> scan = Robolectric.buildActivity(AiBaPhotoScanActivity.class, intent).create();
        Object drawable = ReflectionHelpers.getField(scan.get().findViewById(R.id.scanFaceAnimation), "lottieDrawable");
        ReflectionHelpers.setField(ValueAnimator.class, ReflectionHelpers.getField(drawable, "animator"), "mRepeatCount", ValueAnimator.INFINITE);
        return scan.start().postCreate(null).resume().visible().topActivityResumed(true).get();
    }

    static void writePhoto(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 150, 120));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}

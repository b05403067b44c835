package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ActionUrlHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AiBaPhotoPickerActivityTest {
    /** Job 27: the advisor's sample photos (downloaded with the brand's promotion pages) show in the picker; a tap scans the full-size photo. */
    @Test
    public void samplePhotoOpensTheScan() throws Exception {
        File folder = new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_promotion_page/"
                + ActionUrlHelper.toFolderName(ConsultationModeUnit.getBrandSetting().brandId) + "/assets/images/aiba/");
        folder.mkdirs();
        for (String name : new String[]{"look1s.jpg", "look1.jpg"}) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
                Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        AiBaPhotoPickerActivity activity = Robolectric.buildActivity(AiBaPhotoPickerActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView grid = activity.findViewById(R.id.photosDisplayRecyclerView);
        assertEquals("only the thumbnail is listed", 1, grid.getAdapter().getItemCount());
        grid.measure(480, 800);
        grid.layout(0, 0, 480, 800);
        grid.getChildAt(0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AiBaPhotoScanActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(new File(folder, "look1.jpg").getAbsolutePath(), next.getStringExtra("AI_BA_IMAGE_PATH"));
        assertTrue(next.getBooleanExtra("AI_BA_IS_SAMPLE_PHOTO", false));
    }
}

package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;

import com.pf.ymk.model.BeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.MediaData;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.panzoomviewer.ImageViewer;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar.MakeupMenuBottomToolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EditViewActivityTest {
    /** Opened as the picker opens it: the photo shows in the viewer and the makeup menu is up. */
    @Test
    public void opensPickedPhoto() throws Exception {
        EditViewActivity activity = openWithPhoto(EditViewActivity.class, new Intent());
        Bitmap shown = ((ImageViewer) activity.findViewById(R.id.panZoomViewer)).getCurrentImage();
        assertEquals(64, shown.getWidth());
        assertEquals(48, shown.getHeight());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.editViewBottomToolbar) instanceof MakeupMenuBottomToolbar);
    }

    /**
     * The test's photo in the media store and the library, chosen as the picker chooses it
     * (LibraryPickerActivity.openAlbum); then the editor opens with the intent and the viewer
     * finishes loading (bounded wait).
     */
    public static <T extends EditViewActivity> T openWithPhoto(Class<T> type, Intent intent) throws Exception {
        PhotoFixture.install(RuntimeEnvironment.getApplication());
        MediaData.getBookmarkStore().queryAlbums(true);
        Globals.resetState();
        // The status manager outlives a test; the editor then opens on no feature, as at a fresh start.
        StatusManager.getInstance().setBeautyMode(BeautyMode.UNDEFINED);
        StatusManager.getInstance().setCurrentImageId(PhotoFixture.IMAGE_ID);
        T activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        ImageViewer viewer = activity.findViewById(R.id.panZoomViewer);
        for (int i = 0; i < 200 && !(viewer.getLoadFuture().isDone() && viewer.getCurrentImage() != null); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertNotNull("no photo shown", viewer.getCurrentImage());
        return activity;
    }
}

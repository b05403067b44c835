/*
 * Opens the photo picker dialog over an editor screen that already holds the fixture photo, then
 * taps the first album and the first photo using a helper shared with the library picker tests.
 * The callback adds every delivered photo to a list. The test then checks that exactly one photo
 * came back, that it has the fixture's image id, and that the dialog closed itself.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.photopicker;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivityTest;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LibraryPickerActivityTest;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.PhotoFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoPickerDialogTest {
    /** Single select in the editor: album, then photo; the photo comes back and the dialog closes. */
    @Test
    public void pickedPhotoComesBack() throws Exception {
        EditViewActivity activity = EditViewActivityTest.openWithPhoto(EditViewActivity.class, new Intent());
        List<PhotoPickerDialog.SelectedPhoto> picked = new ArrayList<>();
        // The false argument selects the single-select mode named in the test's comment.
        PhotoPickerDialog dialog = new PhotoPickerDialog(activity, false);
        dialog.setCallback(picked::addAll);
        dialog.show();
        // Idling lets the dialog lay out and fill its album list before the first click.
        ShadowLooper.idleMainLooper();

        LibraryPickerActivityTest.clickFirstItem((RecyclerView) dialog.findViewById(R.id.albumRecyclerView), 0);
        LibraryPickerActivityTest.clickFirstItem((RecyclerView) dialog.findViewById(R.id.photoRecyclerView), 0);

        // A size of exactly 1 also shows that one tap did not deliver the photo twice.
        assertEquals(1, picked.size());
        assertEquals(PhotoFixture.IMAGE_ID, picked.get(0).photo.getId());
        assertEquals(false, dialog.isShowing());
    }
}

/*
 * Checks where ActionSelectActivity sends an action link once its library or camera choice is
 * tapped. The choose helper builds the activity with the link and an old intent holding a SKU id,
 * then clicks one item. It then checks that the activity finishes and that the started intent
 * still carries that SKU.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActionSelectActivityTest {
    private static final String COLLECTION = "ymk://action/tryMKCollection?Guid=c1";

    @Before
    public void mountStorage() {
        // Robolectric starts with storage unmounted, so each test mounts it before the activity is
        // built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static Intent choose(String redirectUrl, int item) {
        // The SKU id travels inside the OldIntent extra, and the check below expects it on the
        // started intent.
        Intent old = new Intent().putExtra("SkuGuid", "sku_1");
        Intent intent = new Intent().putExtra("RedirectUrl", redirectUrl).putExtra("OldIntent", old);
        ActionSelectActivity activity = Robolectric.buildActivity(ActionSelectActivity.class, intent).setup().get();
        activity.findViewById(item).performClick();
        assertTrue(activity.isFinishing());
        // This is null when the click started nothing, which fails on the next line.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("sku_1", next.getStringExtra("SkuGuid"));
        return next;
    }

    /**
     * A collection link opens in the photo editor from the library choice and live from the camera
     * choice; any other link opens the photo picker or the camera with the link itself.
     */
    @Test
    public void libraryOrCameraChoiceOpensTheLinkThere() {
        Intent edit = choose(COLLECTION, R.id.itemPhotoLibrary);
        assertEquals(LibraryPickerActivity.class.getName(), edit.getComponent().getClassName());
        // For a collection link the started intent's data carries editMode: Edit from the library
        // choice, Live from the camera choice.
        assertEquals("Edit", edit.getData().getQueryParameter("editMode"));

        Intent live = choose(COLLECTION, R.id.itemTakePhoto);
        assertEquals(CameraActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("Live", live.getData().getQueryParameter("editMode"));

        String look = "ymk://action/trymakeupcamlooks/?Guid=look_2";
        Intent picker = choose(look, R.id.itemPhotoLibrary);
        assertEquals(LibraryPickerActivity.class.getName(), picker.getComponent().getClassName());
        // A non-collection link is passed on unchanged as the intent's data string.
        assertEquals(look, picker.getDataString());
        assertEquals(CameraActivity.class.getName(), choose(look, R.id.itemTakePhoto).getComponent().getClassName());
    }
}

/*
 * Drives the share-from-another-app path under Robolectric. A fixture photo is installed in the
 * media store. An ACTION_SEND intent then carries the photo's content URI and the sender's
 * component into the intent picker, which must forward straight to the intent editor and finish.
 * That forwarded intent is replayed into a fresh editor, which is polled until its viewer holds an
 * image. Finally, its back button must start the sender's component and finish the editor.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LibraryPickerActivityForIntentTest {
    /**
     * Another app sends a photo: it goes straight to the editor for intents (the screens below
     * stay), which shows it; leaving the editor returns to the sending app.
     */
    @Test
    public void sentPhotoOpensIntentEditorAndReturnsToSender() throws Exception {
        // Installed first, because the EXTRA_STREAM URI below is built from the fixture's image
        // id.
        PhotoFixture.install(RuntimeEnvironment.getApplication());
        Start.splashOnce();
        ComponentName sender = new ComponentName("com.example.sender", "com.example.sender.MainActivity");
        LibraryPickerActivityForIntent picker = Robolectric.buildActivity(LibraryPickerActivityForIntent.class,
                new Intent(Intent.ACTION_SEND).setType("image/png").putExtra("SENDER_INTENT", new Intent().setComponent(sender))
                        .putExtra(Intent.EXTRA_STREAM, android.content.ContentUris.withAppendedId(
                                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PhotoFixture.IMAGE_ID))).setup().get();

        Intent toEditor = shadowOf(picker).getNextStartedActivity();
        assertNotNull("no editor started", toEditor);
        assertEquals(EditViewActivityForIntent.class.getName(), toEditor.getComponent().getClassName());
        assertTrue(toEditor.hasExtra("EXTRA_FINISH_ALL_ACTIVITIES"));
        // With a default of true, this passes only when the extra is present and explicitly false,
        // which tells the editor to keep the screens below it.
        assertFalse(toEditor.getBooleanExtra("EXTRA_FINISH_ALL_ACTIVITIES", true));
        assertTrue(picker.isFinishing());

        EditViewActivityForIntent editor = Robolectric.buildActivity(EditViewActivityForIntent.class, toEditor).setup().get();
        // Polls up to 2000 rounds of 50 ms, about 100 seconds in all, because the image arrives
        // asynchronously. Each round drains the main looper so that posted results reach the
        // viewer.
        for (int i = 0; i < 2000 && ((face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.panzoomviewer.ImageViewer)
                editor.findViewById(R.id.panZoomViewer)).getCurrentImage() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // A 64-pixel width shows the sent photo itself was decoded and shown, not just that some
        // image is present.
        assertEquals(64, ((face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.panzoomviewer.ImageViewer)
                editor.findViewById(R.id.panZoomViewer)).getCurrentImage().getWidth());

        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // past the click guard's interval
        editor.findViewById(R.id.editViewBackBtn).performClick();
        Intent back = shadowOf(editor).getNextStartedActivity();
        // The back press must launch the component carried in the SENDER_INTENT extra, not one of
        // this app's screens.
        assertEquals(sender, back.getComponent());
        assertTrue(editor.isFinishing());
    }
}

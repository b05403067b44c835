/*
 * Walks from the editor's save button to the share page and on to the look sharing screen, against
 * a local content server started before and stopped after each test. The result page is a dialog
 * fragment found by its tag. Its community card starts LookSharingActivity, which is built from
 * that intent and checked for a thumbnail. The share button must then refuse twice: with a dialog
 * when the title is empty, and with a toast once a title is set. No activity may start after the
 * refusal.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import contentserver.ContentServer;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuDownloadTest;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LookSharingActivityTest {
    @Before
    public void startServer() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
    }

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /**
     * From the result page's community card: the share screen opens with the look's thumbnail; sharing
     * with no title is refused with a message, and a titled share of the look (the editor's first
     * room put on its lipstick) stops at sign-in, which is refused: nothing is posted.
     */
    @Test
    public void opensFromResultPageAndRefusesEmptyShare() throws Exception {
        SkuDownloadTest.startAppAndAwaitSkus();
        // The editor receives a photo through the shared helper and an empty intent, so it opens
        // without a link or extras.
        EditViewActivity editor = EditViewActivityTest.openWithPhoto(EditViewActivity.class, new Intent());
        editor.findViewById(R.id.editViewSaveBtn).performClick();
        // One second of looper time lets the save complete before the share page is looked up by
        // its tag.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        android.support.v4.app.Fragment page = editor.getSupportFragmentManager().findFragmentByTag("SharePageDialog");
        page.getView().findViewById(R.id.sharePageCardBC).performClick();
        Intent toSharing = shadowOf(editor).getNextStartedActivity();
        assertNotNull("share screen not started", toSharing);
        assertEquals(LookSharingActivity.class.getName(), toSharing.getComponent().getClassName());

        LookSharingActivity sharing = Robolectric.buildActivity(LookSharingActivity.class, toSharing).setup().get();
        assertFalse("share screen closed", sharing.isFinishing());
        // The thumbnail is set asynchronously; a second of looper time lets it arrive before the
        // check.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull("no look thumbnail", ((android.widget.ImageView) sharing.findViewById(R.id.image)).getDrawable());
        sharing.findViewById(R.id.share_to).performClick();
        ShadowLooper.idleMainLooper();
        // The empty-title refusal appears as a dialog, not a toast, so it is read through the
        // dialog helper below.
        assertEquals(sharing.getString(R.string.save_my_look_empty_name_warning), latestDialogMessage());

        ((EditText) sharing.findViewById(R.id.about)).setText("My look");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        sharing.findViewById(R.id.share_to).performClick();
        ShadowLooper.idleMainLooper();
        // The toast text is compared literally, so any change to the message breaks this check.
        assertEquals("Signing in is not available in this build.", ShadowToast.getTextOfLatestToast());
        // The refused sign-in must not open a sign-in or posting screen.
        assertEquals(null, shadowOf(sharing).getNextStartedActivity());
    }

    /**
     * Reads the latest dialog's text from the standard message view. For a custom layout without
     * that view, it falls back to the first TextView found in the dialog's window. The test fails
     * when no dialog was shown.
     */
    private static String latestDialogMessage() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull("no message shown", dialog);
        android.widget.TextView message = dialog.findViewById(android.R.id.message);
        if (message == null) {
            message = LibraryPickerActivityTest.find(dialog.getWindow().getDecorView(), android.widget.TextView.class);
        }
        return message.getText().toString();
    }
}

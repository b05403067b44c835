/*
 * Follows a feedback report from ConsultationSettingActivity through Y4BEditFeedbackActivity and
 * Y4BPreviewFeedbackActivity, with the app pointed at a local ContentServer that logs requests.
 * Each screen is built from the intent the previous one started, and its first EditText or Button
 * is found by a depth-first search. Sending is complete when the server has received a sendMail
 * request and a new dialog has appeared.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Y4BEditFeedbackActivityTest {
    @Before
    public void startServer() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
    }

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /** Settings feedback row → edit form → preview → send: the report is mailed and a confirmation shows. */
    @Test
    public void feedbackFromSettingsIsMailed() throws Exception {
        // Idling after setup lets work posted during creation run before the feedback button is
        // clicked.
        ConsultationSettingActivity settings = Robolectric.buildActivity(ConsultationSettingActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        settings.findViewById(R.id.btn_send_feedback).performClick();
        Intent edit = shadowOf(settings).getNextStartedActivity();
        assertEquals(Y4BEditFeedbackActivity.class.getName(), edit.getComponent().getClassName());
        // The edit screen needs the FeedbackConfig extra, so the test checks that the settings
        // screen supplies it.
        assertNotNull(edit.getSerializableExtra("FeedbackConfig"));

        Y4BEditFeedbackActivity form = Robolectric.buildActivity(Y4BEditFeedbackActivity.class, edit).setup().get();
        // The first EditText and the first Button in depth-first order are taken as the
        // description field and the proceed button. Reordering the layout changes which views
        // these are.
        EditText description = first(form.getWindow().getDecorView(), EditText.class);
        description.setText("Lipstick colour looks wrong");
        first(form.getWindow().getDecorView(), Button.class).performClick();
        Intent preview = shadowOf(form).getNextStartedActivity();
        assertEquals(Y4BPreviewFeedbackActivity.class.getName(), preview.getComponent().getClassName());
        // The typed description reaches the preview screen unchanged, in the FeedbackDesc extra.
        assertEquals("Lipstick colour looks wrong", preview.getStringExtra("FeedbackDesc"));

        Y4BPreviewFeedbackActivity sender = Robolectric.buildActivity(Y4BPreviewFeedbackActivity.class, preview).setup().get();
        first(sender.getWindow().getDecorView(), Button.class).performClick();
        // The dialog showing before sending is kept, so the loop can tell when a different one
        // appears.
        Dialog before = ShadowDialog.getLatestDialog();
        boolean mailed = false;
        // Polls up to 2000 rounds of idle plus 50 ms, about 100 seconds, until both the request
        // log shows a sendMail call and a different dialog has appeared.
        for (int i = 0; i < 2000 && !mailed; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            mailed = ContentServer.requests().toString().contains("/service/V2/sendMail?")
                    && ShadowDialog.getLatestDialog() != before;
        }
        // The server's request log is the failure message, so a failed run shows which calls were
        // made.
        assertTrue(ContentServer.requests().toString(), mailed);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * The same depth-first, first-match search as the other screens' helpers, limited to View
     * subtypes; returns null when nothing matches.
     */
    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = first(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

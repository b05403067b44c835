package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.model.MeetingInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class VideoConsultationUserActivityTest {
    @Before
    public void startServer() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
    }

    @After
    public void stopServer() {
        ContentServer.stop();
        // A call started here leaves the process's consultation session open.
        VideoConsultationUtility.getInstance().release();
    }

    /** Signed out, the one-on-one page hides the account bar and asks the server for the brand list; it then shows tabs or a message. */
    @Test
    public void signedOutLoadsBrandList() throws Exception {
        VideoConsultationUserActivity activity = Robolectric.buildActivity(VideoConsultationUserActivity.class).setup().get();
        ViewPager pages = activity.findViewById(R.id.userPageViewPager);
        boolean answered = false;
        for (int i = 0; i < 2000 && !answered; i++) {
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            answered = pages.getAdapter() != null || (dialog != null && dialog.isShowing() && !activity.isFinishing()
                    && ContentServer.requests().toString().contains("/api/consult/brand/list?"));
            if (!answered) {
                Thread.sleep(50);
            }
        }
        assertTrue(ContentServer.requests().toString(), ContentServer.requests().toString().contains("/api/consult/brand/list?"));
        assertTrue(answered);
        assertFalse(activity.findViewById(R.id.balanceArea).isShown());
        assertFalse(activity.findViewById(R.id.checkoutCartArea).isShown());
    }

    /**
     * The single-brand wall shows the brand the server lists, under the server's call page title,
     * and its Call button on a phone's screen;
     * the server's configuration allows guest calls, so signed out, "call" asks the server for a
     * call and its guest account and opens the in-call screen with that meeting.
     */
    @Test
    public void guestCallFromBrandWallOpensMeeting() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        VideoConsultationUserActivity activity = Robolectric.buildActivity(VideoConsultationUserActivity.class).setup().get();
        Intent next = callAsGuest(activity);
        assertEquals("Talk live with a Rosewood beauty advisor", ((TextView) activity.findViewById(R.id.prompt)).getText().toString());
        assertOnScreen(activity.findViewById(R.id.prompt));
        assertOnScreen(activity.findViewById(R.id.btnCall));
        assertEquals(VideoConsultationActivity.class.getName(), next.getComponent().getClassName());
        MeetingInfo meeting = next.getParcelableExtra("MEETING_INFO");
        assertEquals("1", meeting.getMeetingId());
        assertEquals("501", meeting.getBrandId());
        assertEquals("guest-token-9101", meeting.accessToken);
        assertTrue(activity.isFinishing());
    }

    /** With the server stopped the brand list fails: the page builds no tabs and shows its error message. */
    @Test
    public void serverStoppedShowsError() throws Exception {
        ContentServer.stop();
        VideoConsultationUserActivity activity = Robolectric.buildActivity(VideoConsultationUserActivity.class).setup().get();
        View message = null;
        for (int i = 0; i < 2000 && message == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            Dialog dialog = ShadowDialog.getLatestDialog();
            message = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), activity.getString(R.string.more_error)) : null;
        }
        assertTrue(message != null);
        assertEquals(null, ((ViewPager) activity.findViewById(R.id.userPageViewPager)).getAdapter());
    }

    /** Once the page shows its brand, calls as a guest of legal age; the intent of the screen that the call opens. */
    static Intent callAsGuest(VideoConsultationUserActivity activity) throws Exception {
        for (int i = 0; i < 2000 && (activity.findViewById(R.id.prompt) == null
                || ((TextView) activity.findViewById(R.id.prompt)).getText().length() == 0); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        activity.findViewById(R.id.btnCall).performClick();
        ShadowLooper.idleMainLooper();
        // The guest asks first: of legal age?
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.dialog_Ok)).performClick();
        Intent next = null;
        for (int i = 0; i < 2000 && next == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    /** The view is shown, with a size a person can see, inside the screen. */
    public static void assertOnScreen(View view) {
        Rect rect = new Rect();
        assertTrue(view + " " + view.getWidth() + "x" + view.getHeight(), view.isShown() && view.getGlobalVisibleRect(rect) && rect.width() > 0 && rect.height() > 0);
    }

    public static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

/*
 * Opens BCRegisterActivity and checks which sign-in panels it shows. It then checks that e-mail
 * sign-in shows a toast and leaves no account token or started activity. Last, it checks that the
 * back button finishes the screen.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.cyberlink.beautycircle.utility.AccountManager;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BCRegisterActivityTest {
    /** Outside China the Facebook panel shows; e-mail sign-in is refused by the sign-in stand-in, so no account results; back closes the screen. */
    @Test
    public void signInIsRefused() {
        // setup() drives the activity through create, start and resume, so its panels are already
        // laid out.
        BCRegisterActivity activity = Robolectric.buildActivity(BCRegisterActivity.class).setup().get();
        // Runs any work the activity posted during setup before its views are inspected.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.findViewById(R.id.bc_fb_login_panel).isShown());
        assertTrue(!activity.findViewById(R.id.bc_wechat_login_panel).isShown());

        activity.findViewById(R.id.bc_email_login).performClick();
        // The refusal toast may be posted, so the looper runs before the toast text is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Signing in is not available in this build.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // An empty token, null or "", shows no account was stored.
        assertTrue(android.text.TextUtils.isEmpty(AccountManager.getAccountToken()));

        activity.findViewById(R.id.bcRegisterBackBtn).performClick();
        assertTrue(activity.isFinishing());
    }
}

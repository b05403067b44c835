/*
 * Opens the send-mail progress screen twice. The first time the network is left as set and the
 * progress bar must be hidden with the information text shown. The second time the active network
 * is cleared before the activity is built, and the information text must read the
 * network-not-available string. Each build is followed by one idle of the main looper so posted
 * work runs before the checks.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SendMailProgressActivityTest {
    /** With no unsent mail the page ends at once; without a network it says so instead of sending. */
    @Test
    public void showsDoneOrNoNetwork() {
        SendMailProgressActivity done = Robolectric.buildActivity(SendMailProgressActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(done.findViewById(R.id.progress_bar).isShown());
        assertTrue(done.findViewById(R.id.send_mail_information).isShown());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the active network info set to null, getActiveNetworkInfo returns null, which the
        // screen must read as no network.
        shadowOf(cm).setActiveNetworkInfo(null);
        SendMailProgressActivity offline = Robolectric.buildActivity(SendMailProgressActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(offline.findViewById(R.id.progress_bar).isShown());
        // The text is compared with the string resource, so a translated resource still passes.
        assertEquals(offline.getString(R.string.network_not_available),
                ((TextView) offline.findViewById(R.id.send_mail_information)).getText().toString());
    }
}

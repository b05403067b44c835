/*
 * Checks that the notification settings screen's push switch round-trips through the local content
 * server. The first CompoundButton in the window is taken as the switch and clicked. The stored
 * preference is then polled until it flips. Finally, the switch must show the new value, and the
 * server's request log must include a getPhoneConfig call.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsActivityTest {
    @Before
    public void startServer() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
    }

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /** Flipping the push switch tells the server and, once it answers, stores the new setting. */
    @Test
    public void pushSwitchIsSentAndStored() throws Exception {
        NotificationSettingsActivity activity = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        CompoundButton push = find(activity.getWindow().getDecorView());
        // The starting value is read rather than assumed, so the test holds whichever way the
        // preference starts.
        boolean before = PreferenceHelper.isPushNotificationEnabled();
        assertEquals(before, push.isChecked());

        push.performClick();
        // Polls up to 2000 rounds of 50 ms while the preference still equals the old value. Each
        // round drains the main looper so the server's answer gets handled.
        for (int i = 0; i < 2000 && PreferenceHelper.isPushNotificationEnabled() == before; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(!before, PreferenceHelper.isPushNotificationEnabled());
        assertEquals(!before, push.isChecked());
        // The flip counts only if the server was asked: its request log must include the
        // getPhoneConfig call.
        assertTrue(ContentServer.requests().toString().contains("/service/V2/getPhoneConfig?"));
    }

    /**
     * A depth-first search that returns the first CompoundButton in the tree, or null if there is
     * none. The test relies on the push switch being that first one.
     */
    private static CompoundButton find(View view) {
        if (view instanceof CompoundButton) {
            return (CompoundButton) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CompoundButton found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

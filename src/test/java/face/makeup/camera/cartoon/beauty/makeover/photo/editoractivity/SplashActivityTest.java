/*
 * Runs the splash screen against a local ContentServer and checks two paths through it. From the
 * launcher entry, the splash shows its progress, waits about a second, opens LauncherActivity and
 * finishes. A camera deep link that arrives before any splash has run is sent from CameraActivity
 * to the splash, which then reopens the camera with the same link. The static flags SplashActivity
 * keeps, initialized and launchReady, carry state between these steps, so the cold-link test
 * resets them first.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraLipstickPanel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Before
    public void startServer() throws Exception {
        // External storage is reported as mounted before each test, so the code under test sees
        // mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Start.pointAtServer(ContentServer.start(0));
    }

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /** The app's launcher entry shows the splash with its progress, then opens the home screen. */
    @Test
    public void appStartShowsSplashThenHomeScreen() throws Exception {
        // Right after it opens, the splash is initialised and showing progress but has not started
        // anything yet; the null check confirms that the handoff waits.
        Activity splash = Start.open("", null, null, null);
        assertTrue(splash instanceof SplashActivity);
        assertTrue(SplashActivity.isInitialized(splash));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splashProgress).getVisibility());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Moving the main looper's clock on by 1000 ms releases the splash's delayed handoff.
        // These assertions need the home screen to have started within that second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertTrue(SplashActivity.isLaunchReady(splash));

        // The home screen is built from the exact intent the splash sent, so this also checks that
        // the intent alone is enough to start it.
        Activity home = Robolectric.buildActivity(LauncherActivity.class, next).setup().get();
        assertFalse(home.isFinishing());
        assertTrue(home.findViewById(R.id.launcherPhotoMakeupBtn).isShown());
    }

    /**
     * A camera link tapped while the app is not running: the camera it opens goes through the
     * splash, which opens it again with the link, set up on the link's lipstick panel.
     */
    @Test
    public void coldLinkOpensItsScreenSetUpAfterTheSplash() throws Exception {
        // A new process: no splash has run yet.
        for (String flag : new String[] {"initialized", "launchReady"}) {
            // Both flags are static fields, which is why setBoolean accepts null as the instance.
            // Setting them to false makes the camera act as if no splash has run in this process.
            Field field = SplashActivity.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
        // The explicit class makes the link go to DeepLinkActivity without the link being resolved
        // through the package manager.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ymk://action_makeupcam/lipstick"))
            .setClass(RuntimeEnvironment.getApplication(), DeepLinkActivity.class);
        Activity deepLink = Robolectric.buildActivity(DeepLinkActivity.class, link).setup().get();
        ShadowLooper.idleMainLooper();
        Intent camera = shadowOf(deepLink).getNextStartedActivity();
        Activity cold = Robolectric.buildActivity(CameraActivity.class, camera).setup().get();
        // With no splash run yet, the camera finishes at once and forwards the link to the splash.
        assertTrue(cold.isFinishing());
        Intent splashIntent = shadowOf(cold).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splashIntent.getComponent().getClassName());

        Activity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent back = shadowOf(splash).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("ymk://action_makeupcam/lipstick", back.getDataString());
        // The splash has now set its flags, so this second camera stays open and places the
        // lipstick panel in cameraPanelContainer.
        CameraActivity warm = Robolectric.buildActivity(CameraActivity.class, back).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(warm.isFinishing());
        Fragment panel = warm.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        // The message is the fragment's text, or "null", so a failure shows what was there
        // instead.
        assertTrue(String.valueOf(panel), panel instanceof CameraLipstickPanel);
    }
}

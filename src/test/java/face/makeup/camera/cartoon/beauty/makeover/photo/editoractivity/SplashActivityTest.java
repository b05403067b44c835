package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Before
    public void startServer() throws Exception {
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
        Activity splash = Start.open("", null, null, null);
        assertTrue(splash instanceof SplashActivity);
        assertTrue(SplashActivity.isInitialized(splash));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splashProgress).getVisibility());
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertTrue(SplashActivity.isLaunchReady(splash));

        Activity home = org.robolectric.Robolectric.buildActivity(LauncherActivity.class, next).setup().get();
        assertFalse(home.isFinishing());
        assertTrue(home.findViewById(R.id.launcherPhotoMakeupBtn).isShown());
    }
}

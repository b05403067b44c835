/*
 * Checks the print page's JavaScript bridge under Robolectric. Setup starts a content server,
 * points the app at it and installs a photo fixture. The test calls the bridge's action method
 * directly with "backToLauncher". It expects the launcher to start next and the page to finish.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class IbonWebViewActivityTest {
    @Before
    public void startServer() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        PhotoFixture.install(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /** The print (ibon) page's "backToLauncher" command leaves the page for the launcher. */
    @Test
    public void backToLauncherCommandOpensLauncher() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IbonWebViewActivity.class)
                .putExtra("RedirectUrl", "http://127.0.0.1/ibon.html");
        IbonWebViewActivity activity = Robolectric.buildActivity(IbonWebViewActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        WebView web = WebViews.find(activity.getWindow().getDecorView());
        // The bridge object is whatever the page registered on its WebView under the name
        // "control".
        Object bridge = shadowOf(web).getJavascriptInterface("control");
        java.lang.reflect.Method action = bridge.getClass().getMethod("action", String.class, String.class);
        // setAccessible lets the reflective call go through even when the bridge's class is not
        // public.
        action.setAccessible(true);

        // getNextStartedActivity removes one entry per call, so this empty loop drains earlier
        // starts and ends on null.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop earlier starts
        }
        action.invoke(bridge, "backToLauncher", "");
        ShadowLooper.idleMainLooper();
        // The start that the command caused must now be the next one, and it must target the
        // launcher.
        assertEquals(LauncherActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

/*
 * Checks the share page screen's JavaScript bridge with a local content server running. The server
 * is started before each test and stopped after it, and the fixture photo is installed as well.
 * The test calls the "control" object's action method by reflection. getEventPrefix must lead to a
 * script carrying the EVENT_PREFIX extra, and backToLauncher must start the launcher and finish
 * the screen.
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
public class SharePageWebViewActivityTest {
    /**
     * Runs before each test, so each one gets a fresh server and a freshly installed photo.
     */
    @Before
    public void startServer() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        // install clears the engine's cache and state for the fixture's image id and replaces the
        // media rows, so nothing an earlier test left stays.
        PhotoFixture.install(RuntimeEnvironment.getApplication());
    }

    /**
     * JUnit runs this after each test even when the test fails, so a failed run does not leave the
     * server going.
     */
    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /** The share page asks for the event prefix and gets it back, then "backToLauncher" returns to the launcher. */
    @Test
    public void bridgeGivesPrefixAndReturnsToLauncher() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SharePageWebViewActivity.class)
                .putExtra("RedirectUrl", "http://127.0.0.1/share.html")
                .putExtra("EVENT_PREFIX", "store42_");
        SharePageWebViewActivity activity = Robolectric.buildActivity(SharePageWebViewActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        WebView web = WebViews.find(activity.getWindow().getDecorView());
        Object bridge = shadowOf(web).getJavascriptInterface("control");
        java.lang.reflect.Method action = bridge.getClass().getMethod("action", String.class, String.class);
        action.setAccessible(true);

        action.invoke(bridge, "getEventPrefix", "");
        String script = null;
        // Polls up to 1000 rounds of 50 ms; only the latest evaluated script is kept, so the loop
        // waits for the one that carries the prefix.
        for (int i = 0; i < 1000 && (script == null || !script.contains("store42_")); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            script = shadowOf(web).getLastEvaluatedJavascript();
        }
        assertTrue(String.valueOf(script), script != null && script.contains("store42_"));

        // Each call removes one started intent; the empty loop drains the ones from setup, so the
        // check below sees only the start that backToLauncher made.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop earlier starts
        }
        action.invoke(bridge, "backToLauncher", "");
        ShadowLooper.idleMainLooper();
        // The launcher must be started and the share screen must be finishing.
        assertEquals(LauncherActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

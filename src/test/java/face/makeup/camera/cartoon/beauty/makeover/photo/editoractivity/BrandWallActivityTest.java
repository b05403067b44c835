/*
 * Checks BrandWallActivity, which loads the page given in its RedirectUrl extra in a WebView and
 * passes camera links to DeepLinkActivity. The test finds the WebView by walking the view tree
 * with find. It checks the last loaded URL, then hands the activity a makeup-cam link and checks
 * that the started intent targets DeepLinkActivity with the same URI.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BrandWallActivityTest {
    @After
    public void stopServer() {
        // Runs after each test so the server is always stopped.
        ContentServer.stop();
    }

    /** The brand shop loads its RedirectUrl beside the camera area; a makeup-cam link of the page goes to DeepLinkActivity. */
    @Test
    public void loadsRedirectAndSendsCameraLinkToDeepLink() throws Exception {
        String page = ContentServer.start(0) + "/brand";
        // Removing the six characters of "/brand" gives back the server's root address for the
        // app's other requests.
        Start.pointAtServer(page.substring(0, page.length() - 6));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrandWallActivity.class)
            .putExtra("RedirectUrl", page).putExtra("SourceType", "brand_wall");
        BrandWallActivity activity = Robolectric.buildActivity(BrandWallActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // The WebView is looked up by type rather than by id, starting from the window's decor
        // view.
        assertEquals(page, shadowOf(find(activity.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());

        Uri link = Uri.parse("ymk://action_makeupcam/lipstick?PaletteGuid=pal-lip-rose");
        // handleDeepLink must report the link as handled, and the started intent shows where it
        // went.
        assertTrue(activity.handleDeepLink(link));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeepLinkActivity.class.getName(), next.getComponent().getClassName());
        // The link is passed on unchanged as the intent's data URI.
        assertEquals(link, next.getData());
    }

    /**
     * Searches depth-first, checking a view before its children, and returns the first view of the
     * given type, or null when none is found.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

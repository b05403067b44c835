/*
 * Opens the premium web store under Robolectric against a local content server. It polls until the
 * store's WebView has loaded a URL under that server's /api/store/page. It then checks that the
 * purchase state reports no purchase and a purchase still needed.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The premium web store opens the store page the server's init answer names; billing leaves the user unpaid. */
@RunWith(RobolectricTestRunner.class)
public class IAPWebViewActivityTest {
    @After
    public void stopServer() {
        ContentServer.stop();
    }

    @Test
    public void opensTheServersStorePageAndStaysUnpaid() throws Exception {
        // The address is kept because the loaded URL is compared against it as a prefix.
        String server = ContentServer.start(0);
        Start.pointAtServer(server);
        IAPWebViewActivity activity = Robolectric.buildActivity(IAPWebViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), IAPWebViewActivity.class)).setup().get();
        WebView webView = WebViews.find(activity.getWindow().getDecorView());
        String loaded = null;
        // A null URL or one outside the server keeps the loop waiting; each round advances the
        // main looper and sleeps 50 ms, for at most 2000 rounds.
        for (int i = 0; i < 2000 && (loaded == null || !loaded.startsWith(server)); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            loaded = shadowOf(webView).getLastLoadedUrl();
        }
        assertTrue(String.valueOf(loaded), loaded != null && loaded.startsWith(server + "/api/store/page"));
        // With the page loaded, the user must still count as unpaid.
        assertFalse(IAPInfo.getInstance().isPurchased());
        assertTrue(IAPInfo.getInstance().needsPurchase());
    }
}

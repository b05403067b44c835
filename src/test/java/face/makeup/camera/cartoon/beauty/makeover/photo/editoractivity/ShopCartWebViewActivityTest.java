/*
 * Drives the shop-cart deep link from DeepLinkActivity to the cart web screen, against a local
 * ContentServer that the app is pointed at before any activity is built. The test checks that the
 * web view loads the cart page from that server. It then checks that the web view client takes
 * over a cart update link and writes the link's id and count into SkinCareDaily's shopping cart.
 * The two helpers build a fake WebResourceRequest for the client and find the WebView in the
 * window's view tree.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.SkinCareDaily;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShopCartWebViewActivityTest {
    @After
    public void stopServer() {
        // The server is stopped after every test, so a test that starts it again begins from a
        // fresh one.
        ContentServer.stop();
    }

    /**
     * The cart link opens the cart page at the cart page address of the server's configuration;
     * the page's cart update link changes the cart (the server's, which the app loads).
     */
    @Test
    public void cartUpdateLinkUpdatesCachedCart() throws Exception {
        // The server has to be running and the app pointed at it before the link is opened,
        // because the expected page address below is built from ContentServer.url().
        Start.pointAtServer(ContentServer.start(0));
        DeepLinkActivity link = Robolectric.buildActivity(DeepLinkActivity.class,
            new Intent(Intent.ACTION_VIEW, Uri.parse("ymk://shop_cart/"))).setup().get();
        // Work posted to the main looper, such as starting the next activity, has not run yet;
        // idling runs it so the started intent can be read.
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(link).getNextStartedActivity();
        assertEquals(ShopCartWebViewActivity.class.getName(), intent.getComponent().getClassName());
        ShopCartWebViewActivity activity = Robolectric.buildActivity(ShopCartWebViewActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        WebView web = find(activity.getWindow().getDecorView(), WebView.class);
        // The page address is the server's base URL plus "/api/cart/page".
        assertEquals(ContentServer.url() + "/api/cart/page", shadowOf(web).getLastLoadedUrl());
        // The client is called directly with a made-up request, and true means it handled the link
        // instead of letting the web view load it. The query id=1&count=3 should set cartId to "1"
        // and totalQuantity to 3, which the next two lines check.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("ymk://shop_cart/update?id=1&count=3")));
        assertEquals("1", SkinCareDaily.getShoppingCart().cartId);
        assertEquals(Integer.valueOf(3), SkinCareDaily.getShoppingCart().totalQuantity);
    }

    /**
     * Each method of WebResourceRequest is answered with a fixed value: the given URL, a
     * main-frame GET made with a gesture, not a redirect, and no headers.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }

    /**
     * A depth-first search that checks a view before its children and returns the first match. It
     * returns null when nothing in the subtree is of the type.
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

package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.beautycircle.controller.activity.WebViewerActivity;
import com.pf.makeupcam.camera.MakeupSpecManager;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.LookPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs.ProductsBottomBarFragment;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.PanelOpener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ShopCameraActivityTest {
    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /** After the splash, the shop camera opens on its live looks panel. */
    @Test
    public void shopCameraOpensLookPanel() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopCameraActivity.class);
        ShopCameraActivity activity = Robolectric.buildActivity(ShopCameraActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        assertTrue(String.valueOf(panel), panel instanceof LookPanel);
    }

    /**
     * The shop camera opened by a look link applies the look; its Shop button asks the store for
     * the look's products and opens the products bar, which lists them (brand, name, price). A
     * touch on a product's Add to cart puts it in the server's cart and the camera's cart shows
     * the count; a touch on the camera's cart opens the cart page, and one on a row the product's.
     * Each row shows the product's picture from the server.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shopTheLookShowsServerProductsAndOpensProductPage() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        DeepLinkActivity link = Robolectric.buildActivity(DeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("ymk://action/shopmakeupcam/look?Guid=look-smoky-night"))).setup().get();
        ShadowLooper.idleMainLooper();
        ShopCameraActivity activity = Robolectric.buildActivity(ShopCameraActivity.class, shadowOf(link).getNextStartedActivity()).setup().get();
        CameraActivityTest.waitFor(() -> "look-smoky-night".equals(MakeupSpecManager.getInstance().getLookGuid()));

        touch(activity, activity.findViewById(R.id.shop_the_look_button));
        CameraActivityTest.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.shop_products_container) != null);
        Fragment bar = activity.getSupportFragmentManager().findFragmentById(R.id.shop_products_container);
        assertTrue(String.valueOf(bar), bar instanceof ProductsBottomBarFragment);

        RecyclerView list = bar.getView().findViewById(R.id.recyclerView);
        CameraActivityTest.waitFor(() -> rowWithText(list, "Velvet Lip Colour") != null);
        View row = rowWithText(list, "Eye Quad");
        assertEquals("Demo Brand", ((TextView) row.findViewById(R.id.shopping_title)).getText().toString());
        assertEquals("$32.00", ((TextView) row.findViewById(R.id.shopping_price)).getText().toString());

        // Each row shows its product's picture beside its name, loaded from the server.
        ImageView thumb = row.findViewById(R.id.shopping_thumb);
        CameraActivityTest.waitFor(() -> thumb.getDrawable() != null);
        assertTrue(ContentServer.requests().stream().anyMatch(r -> r.startsWith("/files/images/6d4c41.png?")));
        assertTrue(thumb.isShown() && thumb.getWidth() > 0 && thumb.getDrawable().getIntrinsicWidth() > 0);

        // Each product's Add to cart puts it in the server's cart; the camera's cart shows the count.
        TextView count = activity.findViewById(R.id.shopCartCount);
        touch(activity, row.findViewById(R.id.shopping_cart_container));
        CameraActivityTest.waitFor(() -> "1".contentEquals(count.getText()));
        touch(activity, rowWithText(list, "Velvet Lip Colour").findViewById(R.id.shopping_cart_container));
        CameraActivityTest.waitFor(() -> "2".contentEquals(count.getText()));

        touch(activity, activity.findViewById(R.id.shoppingCartContainer));
        CameraActivityTest.waitFor(() -> String.valueOf(shadowOf(activity).peekNextStartedActivity().getStringExtra(WebViewerActivity.EXTRA_URL)).endsWith("/api/cart/page"));

        touch(activity, row);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewerActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra(WebViewerActivity.EXTRA_URL), page.getStringExtra(WebViewerActivity.EXTRA_URL).contains("productId=p-9002"));
    }

    /** A finger put down and lifted at the view's centre, through the activity's window. */
    private static void touch(Activity activity, View view) {
        float[] at = PanelOpener.centre(view);
        PanelOpener.touch(activity, at[0], at[1], at[0], at[1]);
        ShadowLooper.idleMainLooper();
    }

    private static View rowWithText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView description = list.getChildAt(i).findViewById(R.id.shopping_description);
            if (description != null && text.contentEquals(description.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}

/*
 * Tests ProductItemInfoUnit on an inflated lipstick panel against a local ContentServer that
 * Start.pointAtServer directs the app to. One test fetches one SKU from NetworkStore, binds and
 * shows it, then reads brand, name and both prices from the panel. The other stops the server
 * before the request, expects the future to fail with an IOException cause, and checks that the
 * unbound panel's fields stay empty.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.model.network.NetworkStore;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.ymk.model.BeautyMode;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * The product info of a panel (brand, product name, prices), bound to the product the app asks the
 * store for by SKU guid, as the camera's product bar asks for it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductItemInfoUnitTest {
    /**
     * Runs even after a failed assertion, so no started server outlives its test; in the
     * stopped-server test this is a second stop.
     */
    @After
    public void stopServer() {
        ContentServer.stop();
    }

    @Test
    public void showsTheServersProduct() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        View panel = openLipstickPanel();
        ProductItemInfoUnit unit = new ProductItemInfoUnit(BeautyMode.LIP_STICK, panel);

        // Waits at most 60 seconds; a timeout throws and fails the test.
        List<QueryProductBySkuResponse> products = NetworkStore.INSTANCE
                .queryProductBySku(Collections.singletonList("sku-lip-velvet")).get(60, TimeUnit.SECONDS);
        // One SKU was asked for, so the first answer is that product.
        unit.bindProductInfo(products.get(0));
        unit.showItemInfo();

        assertTrue(unit.isItemInfoVisible());
        assertEquals("Demo Brand", text(panel, R.id.product_brand_name));
        assertEquals("Velvet Lip Colour", text(panel, R.id.product_name));
        assertEquals("$19.00", text(panel, R.id.product_selling_price));
        // A discount shows the original price too.
        assertEquals("$24.00", text(panel, R.id.product_original_price));
        assertEquals(View.VISIBLE, panel.findViewById(R.id.product_original_price).getVisibility());
    }

    @Test
    public void serverStoppedLeavesNoProduct() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        // Stopping right after starting leaves the app pointed at an address that no longer
        // answers.
        ContentServer.stop();
        View panel = openLipstickPanel();
        // The unit is built but never bound, as no product arrives.
        new ProductItemInfoUnit(BeautyMode.LIP_STICK, panel);

        try {
            NetworkStore.INSTANCE.queryProductBySku(Collections.singletonList("sku-lip-velvet")).get(60, TimeUnit.SECONDS);
            fail("the store request should fail with the server stopped");
        } catch (ExecutionException expected) {
            // The cause's text is the message, so a different failure shows what was thrown.
            assertTrue(String.valueOf(expected.getCause()), expected.getCause() instanceof java.io.IOException);
        }
        // No product to bind: the info keeps no brand, name or price.
        assertEquals("", text(panel, R.id.product_brand_name));
        assertEquals("", text(panel, R.id.product_name));
        assertEquals("", text(panel, R.id.product_selling_price));
    }

    private static View openLipstickPanel() {
        // A plain Activity supplies the context for inflating, and setContentView puts the panel
        // in its window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View panel = LayoutInflater.from(activity).inflate(R.layout.panel_lipstick, null);
        activity.setContentView(panel);
        return panel;
    }

    private static String text(View panel, int id) {
        return ((TextView) panel.findViewById(id)).getText().toString();
    }
}

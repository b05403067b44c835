package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ProductNameCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The app's SKU request after the splash: the brand list (getVendorList) and the generic SKUs come from the content server and are stored. */
@RunWith(RobolectricTestRunner.class)
public class SkuDownloadTest {
    @After
    public void stopServer() {
        ContentServer.stop();
    }

    @Test
    public void skuRequestStoresTheServersBrandsAndSkus() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);

        SkuRequester.requestSkuData(splash);
        for (int i = 0; i < 200 && (ProductNameCache.getInstance().getNames().isEmpty()
                || SkuManager3.isNoSku(SkuManager3.getInstance().getSku("sku-lip-velvet", false))); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        assertEquals(Arrays.asList("Demo Brand", "Other Brand"), ProductNameCache.getInstance().getNames());
        assertEquals(Arrays.asList("Other Brand"), ProductNameCache.getInstance().getEnabledNames());
        assertEquals("Velvet Lip Colour", SkuManager3.getInstance().getSku("sku-lip-velvet", false).getName());
    }
}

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

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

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
        requestSkus();

        assertEquals(Arrays.asList("Demo Brand", "Other Brand"), ProductNameCache.getInstance().getNames());
        assertEquals(Arrays.asList("Other Brand"), ProductNameCache.getInstance().getEnabledNames());
        assertEquals("Velvet Lip Colour", SkuManager3.getInstance().getSku("sku-lip-velvet", false).getName());
    }

    /**
     * The app's SKU request as after the splash, waited for until its SKU download has ended. One
     * download runs at a time (SkuRequester's guard), and a test's download may outlive the test,
     * so the wait starts with the one before.
     */
    public static void requestSkus() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        Field guard = SkuRequester.class.getDeclaredField("genericSkuRequest");
        guard.setAccessible(true);
        AtomicReference<?> download = (AtomicReference<?>) guard.get(null);
        waitFor(() -> download.get() == null);
        SkuRequester.requestSkuData(splash);
        waitFor(() -> download.get() != null && !ProductNameCache.getInstance().getNames().isEmpty());
        waitFor(() -> download.get() == null);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }
}

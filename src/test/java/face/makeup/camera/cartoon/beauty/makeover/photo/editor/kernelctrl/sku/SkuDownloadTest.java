package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cyberlink.uma.UMA;
import com.pf.common.downloader.MultiPartTaskManager;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.download.DownloadListeners;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ProductNameCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LauncherActivity;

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

/** The app's own SKU request at its start: the brand list (getVendorList) and the generic SKUs come from the content server and are stored. */
@RunWith(RobolectricTestRunner.class)
public class SkuDownloadTest {
    @After
    public void stopServer() {
        ContentServer.stop();
    }

    @Test
    public void appStartStoresTheServersBrandsAndSkus() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        startAppAndAwaitSkus();

        assertTrue(ContentServer.requests().stream().anyMatch(r -> r.startsWith("/files/skus/sku-lip-velvet.zip")));
        assertEquals(Arrays.asList("Demo Brand", "Other Brand"), ProductNameCache.getInstance().getNames());
        assertEquals(Arrays.asList("Other Brand"), ProductNameCache.getInstance().getEnabledNames());
        assertEquals("Velvet Lip Colour", SkuManager3.getInstance().getSku("sku-lip-velvet", false).getName());
    }

    /** A SKU download whose part met a read timeout logs that part's timeouts, as it logs the download's timeout. */
    @Test
    public void timedOutDownloadLogsItsPartsTimeouts() {
        MultiPartTaskManager.Task task = new MultiPartTaskManager.Task();
        MultiPartTaskManager.Part part = new MultiPartTaskManager.Part();
        part.readTimeouts.add(30_000);
        task.parts.add(part);
        DownloadListeners.NO_OP_LISTENER.onTimeout(task);
        assertTrue(UMA.getEvents().stream().anyMatch(e -> e.name.equals("YMK_Download_Timeout")));
        assertTrue(UMA.getEvents().stream().anyMatch(e -> e.name.equals("YMK_download_part_timeout") && "30000".equals(e.params.get("read_timeout_1"))));
    }

    /**
     * Starts the app as a person does (its launcher entry: the splash, then the home screen) and
     * waits until the SKU download that the start requested has ended; returns the home screen.
     * One download runs at a time (SkuRequester's guard), and a test's download may outlive the
     * test, so the wait starts with the one before.
     */
    public static Activity startAppAndAwaitSkus() throws Exception {
        Intent home = shadowOf(awaitSkus(() -> Start.open("", null, null, null))).getNextStartedActivity();
        return Robolectric.buildActivity(LauncherActivity.class, home).setup().get();
    }

    /** Opens the splash as given, waits until its SKU download has ended and the splash is over; returns the splash. */
    public static Activity awaitSkus(java.util.concurrent.Callable<Activity> openSplash) throws Exception {
        Field guard = SkuRequester.class.getDeclaredField("genericSkuRequest");
        guard.setAccessible(true);
        AtomicReference<?> download = (AtomicReference<?>) guard.get(null);
        waitFor(() -> download.get() == null);
        Activity splash = openSplash.call();
        waitFor(() -> download.get() != null && !ProductNameCache.getInstance().getNames().isEmpty());
        waitFor(() -> download.get() == null);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        return splash;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }
}

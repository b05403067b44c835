/*
 * Tests the live preview screen that the store opens. Each test points the app at a local content
 * server, runs the splash and advances the main looper 1100 ms past it. It then builds
 * LivePreviewActivity from an intent of LIVE_PREVIEW_* extras. Two tests inspect what the screen
 * shows. The third calls the web store's JavaScript bridge three times and follows each free try
 * through the optional GPU benchmark, the camera and the look download. At the end of each round
 * it hands the preview's result back to the store.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.pf.makeupcam.camera.MakeupSpecManager;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.LookPanel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LivePreviewActivityTest {
    /**
     * Runs after every test, pass or fail, so no server outlives its test.
     */
    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /** After the splash, the store's live preview of a look opens the live camera with its looks panel. */
    @Test
    public void storeLookPreviewOpensLiveCamera() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        // Only the mode, the Look type and the collection look-1 are given, with no item extras.
        // This is the case expected to show the looks panel.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LivePreviewActivity.class).putExtra("LIVE_PREVIEW_MODE", true).putExtra("LIVE_PREVIEW_TYPE", "Look").putExtra("LIVE_PREVIEW_COLLECTION_GUID", "look-1");
        LivePreviewActivity activity = Robolectric.buildActivity(LivePreviewActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        // The message is String.valueOf of whatever the container held, so a missing fragment
        // reports as null.
        assertTrue(String.valueOf(panel), panel instanceof LookPanel);
    }

    /** The store's preview of a single look (an item with no sub items) opens over the camera. */
    @Test
    public void storeSingleLookPreviewOpens() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        // The metadata JSON has an empty payload and no subItems list, which makes this the
        // single-look case.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LivePreviewActivity.class).putExtra("LIVE_PREVIEW_MODE", true).putExtra("LIVE_PREVIEW_TYPE", "Look")
                .putExtra("LIVE_PREVIEW_COLLECTION_GUID", "look-1").putExtra("LIVE_PREVIEW_ITEM_GUID", "look-1")
                .putExtra("LIVE_PREVIEW_ITEM_METADATA", "{\"type\":\"Look\",\"actionType\":\"Look\",\"guid\":\"look-1\",\"payload\":{}}");
        LivePreviewActivity activity = Robolectric.buildActivity(LivePreviewActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        // The collection text must equal the format string filled with an empty name and a count
        // of 0.
        assertEquals(activity.getString(R.string.live_preview_collection_text, "", 0),
                ((TextView) activity.findViewById(R.id.collectionText)).getText().toString());
    }

    /**
     * The web store's free try of a look opens the live preview, which opens the camera and
     * downloads the look for it to apply; three in a row, each closed with back (the first one
     * measures the GPU first). Billing stays unpaid.
     */
    @Test
    public void storeFreeTriesEachOpenTheCameraAndApplyTheLook() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        Start.addFrontCamera();
        // Camera, location and storage are granted up front so the camera path runs without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IAPWebViewActivity store = Robolectric.buildActivity(IAPWebViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), IAPWebViewActivity.class)).setup().get();
        // The bridge is taken from the page's web view under the JavaScript name ymk, so the calls
        // below enter the app the same way the page's script would.
        IAPWebViewActivity.WebBridge bridge = (IAPWebViewActivity.WebBridge)
                shadowOf(WebViews.find(store.getWindow().getDecorView())).getJavascriptInterface("ymk");
        for (String look : new String[]{"look-smoky-night", "look-rose-office", "look-fresh-day"}) {
            // Clearing the look first means the wait below can only succeed on the look this round
            // downloads, not one left over from the previous round.
            MakeupSpecManager.getInstance().clearLook();
            // The payload names the look to try in itemGUID. It wraps that look in a
            // MakeupCollection item that is not purchased and lists the look as its only sub item.
            bridge.freeTry("{\"itemGUID\":\"" + look + "\",\"item\":{\"type\":\"MakeupCollection\",\"actionType\":\"MakeupCollection\","
                    + "\"guid\":\"col-night\",\"purchase\":false,\"payload\":{\"collectionGUID\":\"col-night\",\"title\":\"Night\","
                    + "\"subItems\":[{\"apiType\":\"makeupitem\",\"type\":\"Look\",\"guid\":\"" + look + "\"}]}}}");
            ShadowActivity.IntentForResult started = shadowOf(store).getNextStartedActivityForResult();
            // The store must start the preview for a result with this request code; the round ends
            // by delivering the preview's result under the same start.
            assertEquals(1205, started.requestCode);
            ActivityController<LivePreviewActivity> preview = Robolectric.buildActivity(LivePreviewActivity.class, started.intent).setup();
            ShadowActivity.IntentForResult benchmark = shadowOf(preview.get()).getNextStartedActivityForResult();
            // Null when the preview started no benchmark; according to the test's description,
            // only the first round measures the GPU.
            if (benchmark != null) {
                // The GPU is measured once; the preview comes back to the front with its result.
                preview.pause().stop();
                Robolectric.buildActivity(GpuBenchmarkActivity.class, benchmark.intent).setup();
                // RESULT_OK is handed to the preview only once the benchmark has stored its
                // result.
                CameraActivityTest.waitFor(QuickLaunchPreferenceHelper.LaunchPreference::hasBenchmarkResult);
                shadowOf(preview.get()).receiveResult(benchmark.intent, Activity.RESULT_OK, null);
                preview.restart().resume();
            }
            // Each round waits for two conditions. The spec manager's look must equal this round's
            // look, and the preview's controller must have a non-null camera field, read through
            // reflection.
            CameraActivityTest.waitFor(() -> look.equals(MakeupSpecManager.getInstance().getLookGuid())
                    && ReflectionHelpers.getField(ReflectionHelpers.getField(preview.get(), "cameraCtrl"), "camera") != null);
            assertFalse(preview.get().isFinishing());
            // Back closes the preview, which is then destroyed. Its result code and intent are
            // delivered to the store as the answer to the original start.
            preview.get().onBackPressed();
            preview.pause().stop().destroy();
            shadowOf(store).receiveResult(started.intent, shadowOf(preview.get()).getResultCode(), shadowOf(preview.get()).getResultIntent());
        }
        // After three free tries nothing has been bought: the state is still unpaid and still
        // needs a purchase.
        assertFalse(IAPInfo.getInstance().isPurchased());
        assertTrue(IAPInfo.getInstance().needsPurchase());
    }
}

package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.pf.makeupcam.camera.MakeupSpecManager;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.LookPanel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LivePreviewActivityTest {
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
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LivePreviewActivity.class).putExtra("LIVE_PREVIEW_MODE", true).putExtra("LIVE_PREVIEW_TYPE", "Look").putExtra("LIVE_PREVIEW_COLLECTION_GUID", "look-1");
        LivePreviewActivity activity = Robolectric.buildActivity(LivePreviewActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        assertTrue(String.valueOf(panel), panel instanceof LookPanel);
    }

    /** The web store's free try of a look opens the live preview, which downloads the look for the camera to apply; billing stays unpaid. */
    @Test
    public void storeFreeTryDownloadsAndAppliesTheLook() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        MakeupSpecManager.getInstance().clearLook();
        IAPWebViewActivity store = Robolectric.buildActivity(IAPWebViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), IAPWebViewActivity.class)).setup().get();
        IAPWebViewActivity.WebBridge bridge = (IAPWebViewActivity.WebBridge)
                shadowOf(WebViews.find(store.getWindow().getDecorView())).getJavascriptInterface("ymk");
        bridge.freeTry("{\"itemGUID\":\"look-smoky-night\",\"item\":{\"type\":\"MakeupCollection\",\"actionType\":\"MakeupCollection\","
                + "\"guid\":\"col-night\",\"purchase\":false,\"payload\":{\"collectionGUID\":\"col-night\",\"title\":\"Night\","
                + "\"subItems\":[{\"apiType\":\"makeupitem\",\"type\":\"Look\",\"guid\":\"look-smoky-night\"}]}}}");

        ShadowActivity.IntentForResult preview = shadowOf(store).getNextStartedActivityForResult();
        assertEquals(1205, preview.requestCode);
        assertEquals(LivePreviewActivity.class.getName(), preview.intent.getComponent().getClassName());
        Robolectric.buildActivity(LivePreviewActivity.class, preview.intent).setup();
        for (int i = 0; i < 200 && !"look-smoky-night".equals(MakeupSpecManager.getInstance().getLookGuid()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals("look-smoky-night", MakeupSpecManager.getInstance().getLookGuid());
        assertFalse(IAPInfo.getInstance().isPurchased());
        assertTrue(IAPInfo.getInstance().needsPurchase());
    }
}

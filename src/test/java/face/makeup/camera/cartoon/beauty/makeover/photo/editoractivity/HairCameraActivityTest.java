package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuDownloadTest;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraHairCategoryPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraHairPanel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HairCameraActivityTest {
    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /** After the splash, the hair camera opens on its live hair colour panel; so does the live camera sent the hair dye SKU type. */
    @Test
    public void hairModeOpensLiveHairPanel() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HairCameraActivity.class).putExtra("HairCamMode", true);
        HairCameraActivity activity = Robolectric.buildActivity(HairCameraActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        assertTrue(String.valueOf(panel), panel instanceof CameraHairCategoryPanel);

        // The live makeup camera sent the hair dye SKU type opens its hair colour panel, with its colour list.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("SkuType", "hair_dye")).setup().get();
        ShadowLooper.idleMainLooper();
        panel = camera.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        assertTrue(String.valueOf(panel), panel instanceof CameraHairPanel);
        RecyclerView list = panel.getView().findViewById(R.id.livePanelMainMenuRecyclerView);
        waitFor(() -> list.getAdapter() != null);
    }

    /**
     * From the app's start (its own SKU request), the hair camera lists the server hair-dye SKU's
     * colours; tapping one applies it to the live camera, and picking the product again brings
     * its default colour back.
     */
    @Test
    public void serverHairColoursAreListedAndTapApplies() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        MakeupSpecManager.getInstance().reset(BeautyMode.HAIR_DYE);
        SkuDownloadTest.startAppAndAwaitSkus();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HairCameraActivity.class).putExtra("HairCamMode", true);
        HairCameraActivity activity = Robolectric.buildActivity(HairCameraActivity.class, intent).setup().get();
        Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        RecyclerView colours = panel.getView().findViewById(R.id.livePanelMainMenuRecyclerView);
        // The "none" entry, then the SKU's two colours.
        waitFor(() -> colours.getAdapter() != null && colours.getAdapter().getItemCount() == 3);
        // The host's preview takes the whole small test screen, so the list gets a size of its own.
        colours.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
        colours.layout(0, 0, 320, 80);
        colours.getChildAt(2).performClick();
        waitFor(() -> "pal-hair-burgundy".equals(MakeupSpecManager.getInstance().getPaletteGuid(BeautyMode.HAIR_DYE)));

        // The product picked in the SKU list (a series change) lists its colours again and puts its default one on.
        RecyclerView products = panel.getView().findViewById(R.id.skuSeriesGridView);
        products.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
        products.layout(0, 0, 320, 80);
        products.getChildAt(0).performClick();
        waitFor(() -> "pal-hair-copper".equals(MakeupSpecManager.getInstance().getPaletteGuid(BeautyMode.HAIR_DYE)));
    }

    /** A hair colour link opens the camera's hair panel and puts the link's colour on; a second link puts on its own. */
    @Test
    public void hairLinksApplyTheirColours() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        SkuDownloadTest.startAppAndAwaitSkus();
        MakeupSpecManager.getInstance().reset(BeautyMode.HAIR_DYE);
        CameraActivityTest.openLink("ymk://action_makeupcam/hair_dye?SkuGuid=sku-hair-shine&SkuItemGuid=sku-hair-shine-02");
        waitFor(() -> "pal-hair-burgundy".equals(MakeupSpecManager.getInstance().getPaletteGuid(BeautyMode.HAIR_DYE)));
        CameraActivityTest.openLink("ymk://action_makeupcam/hair_dye?SkuGuid=sku-hair-shine&SkuItemGuid=sku-hair-shine-01");
        waitFor(() -> "pal-hair-copper".equals(MakeupSpecManager.getInstance().getPaletteGuid(BeautyMode.HAIR_DYE)));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}

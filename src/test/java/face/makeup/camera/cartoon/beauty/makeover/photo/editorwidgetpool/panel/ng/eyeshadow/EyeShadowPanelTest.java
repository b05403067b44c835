package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyeshadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pf.ymk.model.BeautyMode;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.PanelOpener;

import w.RoundedColorView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EyeShadowPanelTest {
    @Before
    public void startServer() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
    }

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /** The menu's EYE_SHADOW item opens the panel over the photo; the feature is current and its shade list is bound. */
    @Test
    public void menuOpensPanelWithShadeList() throws Exception {
        EyeShadowPanel panel = PanelOpener.open(BeautyMode.EYE_SHADOW, EyeShadowPanel.class);
        assertEquals(BeautyMode.EYE_SHADOW, StatusManager.getInstance().getBeautyMode());
        assertNotNull(((RecyclerView) panel.getView().findViewById(R.id.paletteRecyclerView)).getAdapter());
    }

    /** From the app's start (its own SKU request), the panel opens on the server's eye shadow SKU and lists its shades; a tap applies one, as the image's current history step. */
    @Test
    public void serverSkuShadesAreListed() throws Exception {
        EyeShadowPanel panel = PanelOpener.openFromStart(BeautyMode.EYE_SHADOW, EyeShadowPanel.class);
        assertEquals("sku-eye-quad", panel.skuUnit2.getSku().getGuid());
        RecyclerView shades = panel.getView().findViewById(R.id.paletteRecyclerView);
        PanelOpener.await(() -> shades.getAdapter().getItemCount() >= 5);
        // The "none" entry, then a title and a shade row for each of the SKU's two palettes.
        assertEquals(5, shades.getAdapter().getItemCount());

        // The SKU's first palette is applied on opening; tapping the second palette's shade row applies that one.
        assertEquals("pal-eye-smoky", panel.getSessionData().getEyeShadow().getPaletteGuid());
        shades.findViewHolderForAdapterPosition(4).itemView.performClick();
        PanelOpener.await(() -> "pal-eye-gold".equals(panel.getSessionData().getEyeShadow().getPaletteGuid()));
        assertEquals("pal-eye-gold", panel.getSessionData().getEyeShadow().getPaletteGuid());
        PanelOpener.await(() -> "pal-eye-gold".equals(eyeShadowStep()));
        assertEquals("pal-eye-gold", eyeShadowStep());
    }

    /** "Perfect style" (the built-in product) lists its built-in palettes in their chooser rows; a tap on a row puts that palette on, and its palette browser shows each colour. */
    @Test
    public void builtInProductListsAndAppliesItsPalettes() throws Exception {
        EyeShadowPanel panel = PanelOpener.openFromStart(BeautyMode.EYE_SHADOW, EyeShadowPanel.class);
        RecyclerView products = panel.getView().findViewById(R.id.skuSeriesGridView);
        PanelOpener.await(() -> products.getChildCount() > 0);
        products.getChildAt(0).performClick();
        RecyclerView shades = panel.getView().findViewById(R.id.paletteRecyclerView);
        PanelOpener.await(() -> shades.getAdapter() instanceof PerfectStylePaletteAdapter && shades.getAdapter().getItemCount() == 2);
        // The "none" entry, then the built-in three-colour palette of the opening category.
        assertEquals(2, shades.getAdapter().getItemCount());
        shades.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.colorChooserCover).performClick();
        PanelOpener.await(() -> "eyeshadow_sea".equals(eyeShadowStep()));
        assertEquals("eyeshadow_sea", panel.getSessionData().getEyeShadow().getPaletteGuid());

        // Its palette browser lists the palette with a swatch for each of its colours.
        panel.getView().findViewById(R.id.openPaletteBrowserBtn).performClick();
        RecyclerView browser = panel.getView().findViewById(R.id.browserRecyclerView);
        PanelOpener.await(() -> browser.getChildCount() > 0);
        View swatch = browser.getChildAt(0).findViewById(R.id.colorChooser3);
        assertTrue(browser.getWidth() > 0 && swatch.isShown());
        assertEquals(Color.parseColor("#B2DFDB"), ((RoundedColorView) swatch.findViewById(R.id.colorView)).getColor());
    }

    /** The palette of the image's current history step, "" with none. */
    private static String eyeShadowStep() {
        DataEditCenter step = StatusManager.getInstance().getCurrentImageState().getEditInfo().getDataEditCenter();
        return step.getEyeShadow() == null ? "" : step.getEyeShadow().getPaletteGuid();
    }
}

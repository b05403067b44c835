package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.lipstick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.pf.ymk.model.BeautyMode;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.PanelOpener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class LipstickPanelTest {
    @Before
    public void startServer() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
    }

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /** The menu's LIP_STICK item opens the panel over the photo; the feature is current and its shade list is bound. */
    @Test
    public void menuOpensPanelWithShadeList() throws Exception {
        LipstickPanel panel = PanelOpener.open(BeautyMode.LIP_STICK, LipstickPanel.class);
        assertEquals(BeautyMode.LIP_STICK, StatusManager.getInstance().getBeautyMode());
        assertNotNull(((RecyclerView) panel.getView().findViewById(R.id.colorGridView)).getAdapter());
    }

    /**
     * From the app's start (its own SKU request), the panel opens on the server's lipstick SKU and
     * lists its shades, each the SKU item that holds its palette; a tap puts the shade in the
     * session's lipstick and becomes the image's current history step. Its pattern row lists the
     * SKU's pattern, and a tap applies it.
     */
    @Test
    public void serverSkuShadesAreListed() throws Exception {
        LipstickPanel panel = PanelOpener.openFromStart(BeautyMode.LIP_STICK, LipstickPanel.class);
        assertEquals("sku-lip-velvet", panel.skuUnit.getSku().getGuid());
        RecyclerView shades = panel.getView().findViewById(R.id.colorGridView);
        PanelOpener.await(() -> shades.getAdapter().getItemCount() >= 4);
        // The "none" entry, then the SKU's three shades.
        assertEquals(4, shades.getAdapter().getItemCount());
        assertEquals("03 Red", ((LipstickPaletteAdapter) shades.getAdapter()).getItem(3).getSkuItem().getItem().getShadeId());

        shades.findViewHolderForAdapterPosition(3).itemView.performClick();
        PanelOpener.await(() -> "pal-lip-red".equals(panel.getSessionData().getLipstick().getPaletteGuid()));
        assertEquals("pal-lip-red", panel.getSessionData().getLipstick().getPaletteGuid());
        assertEquals("sku-lip-velvet", panel.getSessionData().getLipstick().getSkuGuid());
        PanelOpener.await(() -> "pal-lip-red".equals(lipstickStep()));
        assertEquals("pal-lip-red", lipstickStep());
        // The product info line names the shade's brand.
        android.widget.TextView brand = panel.getView().findViewById(R.id.product_brand_name);
        PanelOpener.await(brand::isShown);
        assertEquals("Demo Brand", brand.getText().toString());

        // The pattern row lists the SKU's pattern; a tap puts it in the session's lipstick.
        RecyclerView patterns = panel.getView().findViewById(R.id.patternGridView);
        PanelOpener.await(() -> patterns.getChildCount() > 0);
        patterns.findViewHolderForAdapterPosition(0).itemView.performClick();
        PanelOpener.await(() -> "pat-lip-velvet_matte".equals(panel.getSessionData().getLipstick().getPatternGuid()));
        assertEquals("pat-lip-velvet_matte", panel.getSessionData().getLipstick().getPatternGuid());

        // The SKU list shows the built-in entry and both server lipsticks, the panel's own marked;
        // tapping the other product makes its two shades the panel's and applies its first.
        RecyclerView products = panel.getView().findViewById(R.id.skuSeriesGridView);
        assertEquals(3, products.getAdapter().getItemCount());
        assertTrue(PanelOpener.productRow(products, "Velvet Lip Colour").isSelected());
        PanelOpener.productRow(products, "Gloss Lip Colour").performClick();
        PanelOpener.await(() -> shades.getAdapter().getItemCount() == 3 && "pal-lip-coral".equals(lipstickStep()));
        assertEquals("sku-lip-gloss", panel.skuUnit.getSku().getGuid());
        assertEquals("pal-lip-coral", lipstickStep());
        assertEquals(3, shades.getAdapter().getItemCount());
    }

    /** From the app's start, a tapped server shade's product info shows its brand's logo, downloaded from the server. */
    @Test
    public void shadeShowsItsBrandsLogo() throws Exception {
        LipstickPanel panel = PanelOpener.openFromStart(BeautyMode.LIP_STICK, LipstickPanel.class);
        RecyclerView shades = panel.getView().findViewById(R.id.colorGridView);
        PanelOpener.await(() -> shades.getAdapter().getItemCount() >= 4);
        PanelOpener.touch(panel.getActivity(), PanelOpener.centre(shades.findViewHolderForAdapterPosition(3).itemView));
        android.widget.ImageView logo = panel.getView().findViewById(R.id.product_logo);
        PanelOpener.await(() -> logo.isShown() && logo.getDrawable() != null && logo.getWidth() > 0);
        assertTrue(logo.isShown() && logo.getDrawable() != null && logo.getWidth() > 0 && logo.getHeight() > 0);
    }

    /**
     * The product list's first entry, "Perfect style" (the built-in product), lists the built-in
     * shades of the app's templates, and a tap on one puts it on with a built-in finish. It shows its
     * icon and has no brand image, and the product info line shows no brand for its shade.
     */
    @Test
    public void builtInProductListsAndAppliesItsShades() throws Exception {
        LipstickPanel panel = PanelOpener.openFromStart(BeautyMode.LIP_STICK, LipstickPanel.class);
        RecyclerView products = panel.getView().findViewById(R.id.skuSeriesGridView);
        android.view.View perfect = PanelOpener.productRow(products, "Perfect style");
        // Its icon shows.
        android.view.View icon = ((android.view.ViewGroup) perfect).getChildAt(1);
        assertTrue(icon instanceof android.widget.ImageView && icon.isShown() && icon.getWidth() > 0 && ((android.widget.ImageView) icon).getDrawable() != null);
        perfect.performClick();
        RecyclerView shades = panel.getView().findViewById(R.id.colorGridView);
        PanelOpener.await(() -> panel.skuUnit.isBuiltin() && shades.getAdapter().getItemCount() == 3);
        // The "none" entry, then the two built-in shades.
        assertEquals(3, shades.getAdapter().getItemCount());
        shades.findViewHolderForAdapterPosition(2).itemView.performClick();
        PanelOpener.await(() -> "lipstick_coral".equals(lipstickStep()));
        assertEquals("lipstick_coral", panel.getSessionData().getLipstick().getPaletteGuid());
        assertEquals("gloss", panel.getSessionData().getLipstick().getPatternGuid());
        android.view.View brand = panel.getView().findViewById(R.id.product_brand_name);
        PanelOpener.await(() -> !brand.isShown());
        assertFalse(brand.isShown());
    }

    /** The palette of the image's current history step, "" with none. */
    private static String lipstickStep() {
        DataEditCenter step = StatusManager.getInstance().getCurrentImageState().getEditInfo().getDataEditCenter();
        return step.getLipstick() == null ? "" : step.getLipstick().getPaletteGuid();
    }
}

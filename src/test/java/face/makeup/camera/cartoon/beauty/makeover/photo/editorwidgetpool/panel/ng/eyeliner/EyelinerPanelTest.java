package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyeliner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;

import com.pf.ymk.model.BeautyMode;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.PanelOpener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EyelinerPanelTest {
    @Before
    public void startServer() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
    }

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /** The menu's EYE_LINES item opens the panel over the photo; the feature is current and its shade list is bound. */
    @Test
    public void menuOpensPanelWithShadeList() throws Exception {
        EyelinerPanel panel = PanelOpener.open(BeautyMode.EYE_LINES, EyelinerPanel.class);
        assertEquals(BeautyMode.EYE_LINES, StatusManager.getInstance().getBeautyMode());
        assertNotNull(((RecyclerView) panel.getView().findViewById(R.id.colorGridView)).getAdapter());
    }

    /**
     * From the app's start (its own SKU request), the panel opens on the server's eyeliner SKU and lists its shades, the first
     * on with its pattern; a tap applies one, and another product picked applies its first shade with its pattern.
     */
    @Test
    public void serverSkuShadesAreListed() throws Exception {
        EyelinerPanel panel = PanelOpener.openFromStart(BeautyMode.EYE_LINES, EyelinerPanel.class);
        assertEquals("sku-liner-ink", panel.skuController.getSku().getGuid());
        RecyclerView shades = panel.getView().findViewById(R.id.colorGridView);
        PanelOpener.await(() -> shades.getAdapter().getItemCount() >= 3);
        // The "none" entry, then the SKU's two shades.
        assertEquals(3, shades.getAdapter().getItemCount());
        assertEquals("pal-liner-black", ((SkuUnit2.Palette) Stylist.getInstance().getPalette()).getId());
        // It goes on with the pattern that the SKU's links give it.
        assertEquals("pat-liner-wing", panel.getSessionData().getEyeLiner().getPatternGuid());

        // The first shade is applied on opening; tapping the second hands it to the Stylist (the beautify request).
        shades.findViewHolderForAdapterPosition(2).itemView.performClick();
        PanelOpener.await(() -> "pal-liner-navy".equals(((SkuUnit2.Palette) Stylist.getInstance().getPalette()).getId()));
        assertEquals("pal-liner-navy", ((SkuUnit2.Palette) Stylist.getInstance().getPalette()).getId());
        // The session's eyeliner records the shade with its SKU and pattern.
        PanelOpener.await(() -> "pal-liner-navy".equals(panel.getSessionData().getEyeLiner().getPaletteGuid()));
        assertEquals("sku-liner-ink", panel.getSessionData().getEyeLiner().getSkuGuid());
        assertEquals("pal-liner-navy", panel.getSessionData().getEyeLiner().getPaletteGuid());
        assertEquals("pat-liner-wing", panel.getSessionData().getEyeLiner().getPatternGuid());

        // Another product picked in the product chooser puts its first shade on with that shade's pattern.
        PanelOpener.productRow(panel.getView().findViewById(R.id.skuSeriesGridView), "Soft Eyeliner").performClick();
        PanelOpener.await(() -> "pal-liner-brown".equals(panel.getSessionData().getEyeLiner().getPaletteGuid()));
        assertEquals("sku-liner-soft", panel.getSessionData().getEyeLiner().getSkuGuid());
        assertEquals("pat-liner-soft", panel.getSessionData().getEyeLiner().getPatternGuid());
    }
}

package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyebrows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;

import com.pf.ymk.model.BeautyMode;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.PanelOpener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EyebrowsPanelTest {
    @Before
    public void startServer() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
    }

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /** The menu's EYE_BROW item opens the panel over the photo; the feature is current and its shade list is bound. */
    @Test
    public void menuOpensPanelWithShadeList() throws Exception {
        EyebrowsPanel panel = PanelOpener.open(BeautyMode.EYE_BROW, EyebrowsPanel.class);
        assertEquals(BeautyMode.EYE_BROW, StatusManager.getInstance().getBeautyMode());
        assertNotNull(((RecyclerView) panel.getView().findViewById(R.id.colorGridView)).getAdapter());
    }

    /**
     * From the app's start (its own SKU request), the panel opens on the server's eyebrow SKU and lists its shades; a tap
     * applies one, and another product picked applies its first shade with its pattern.
     */
    @Test
    public void serverSkuShadesAreListed() throws Exception {
        EyebrowsPanel panel = PanelOpener.openFromStart(BeautyMode.EYE_BROW, EyebrowsPanel.class);
        assertEquals("sku-brow-soft", panel.skuUnit.getSku().getGuid());
        RecyclerView shades = panel.getView().findViewById(R.id.colorGridView);
        PanelOpener.await(() -> shades.getAdapter().getItemCount() >= 3);
        // The "none" entry, then the SKU's two shades.
        assertEquals(3, shades.getAdapter().getItemCount());

        // Tapping "none", then the shade, makes the shade the current palette and puts it, with the SKU's brow pattern, in the session's brows.
        shades.findViewHolderForAdapterPosition(0).itemView.performClick();
        PanelOpener.idle();
        assertEquals("", StatusManager.getInstance().getPaletteGuid());
        shades.findViewHolderForAdapterPosition(1).itemView.performClick();
        PanelOpener.await(() -> "pat-brow-soft".equals(panel.getSessionData().getEyebrow().getPatternGuid()));
        assertEquals("pal-brow-brown", StatusManager.getInstance().getPaletteGuid());
        assertEquals("sku-brow-soft", panel.getSessionData().getEyebrow().getSkuGuid());
        assertEquals("pal-brow-brown", panel.getSessionData().getEyebrow().getPaletteGuid());
        assertEquals("pat-brow-soft", panel.getSessionData().getEyebrow().getPatternGuid());

        // Another product picked in the product chooser puts its first shade on with that shade's pattern.
        PanelOpener.productRow(panel.getView().findViewById(R.id.skuSeriesGridView), "Brow Powder").performClick();
        PanelOpener.await(() -> "pal-brow-taupe".equals(panel.getSessionData().getEyebrow().getPaletteGuid()));
        assertEquals("sku-brow-powder", panel.getSessionData().getEyebrow().getSkuGuid());
        assertEquals("pat-brow-arch", panel.getSessionData().getEyebrow().getPatternGuid());
    }
}

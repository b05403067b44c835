package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.blush;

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
public class BlushPanelTest {
    @Before
    public void startServer() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
    }

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /** The menu's BLUSH item opens the panel over the photo; the feature is current and its shade list is bound. */
    @Test
    public void menuOpensPanelWithShadeList() throws Exception {
        BlushPanel panel = PanelOpener.open(BeautyMode.BLUSH, BlushPanel.class);
        assertEquals(BeautyMode.BLUSH, StatusManager.getInstance().getBeautyMode());
        assertNotNull(((RecyclerView) panel.getView().findViewById(R.id.colorGridView)).getAdapter());
    }

    /** From the app's start (its own SKU request), the panel opens on the server's blush SKU and lists its shades; a tap applies one. */
    @Test
    public void serverSkuShadesAreListed() throws Exception {
        BlushPanel panel = PanelOpener.openFromStart(BeautyMode.BLUSH, BlushPanel.class);
        assertEquals("sku-blush-glow", panel.skuUnit2.getSku().getGuid());
        RecyclerView shades = panel.getView().findViewById(R.id.colorGridView);
        PanelOpener.await(() -> shades.getAdapter().getItemCount() >= 3);
        // The "none" entry, then the SKU's two shades.
        assertEquals(3, shades.getAdapter().getItemCount());

        // Tapping "none", then the shade, puts the shade in the session's blush.
        shades.findViewHolderForAdapterPosition(0).itemView.performClick();
        PanelOpener.await(() -> panel.getSessionData().getBlush().getPaletteGuid().isEmpty());
        assertEquals("", panel.getSessionData().getBlush().getPaletteGuid());
        shades.findViewHolderForAdapterPosition(1).itemView.performClick();
        PanelOpener.await(() -> !panel.getSessionData().getBlush().getPaletteGuid().isEmpty());
        assertEquals("pal-blush-peach", panel.getSessionData().getBlush().getPaletteGuid());
    }
}

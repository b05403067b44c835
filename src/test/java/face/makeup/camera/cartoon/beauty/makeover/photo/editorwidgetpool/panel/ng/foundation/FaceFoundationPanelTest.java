package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.foundation;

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
public class FaceFoundationPanelTest {
    @Before
    public void startServer() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
    }

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /** The menu's SKIN_TONER item opens the panel over the photo; the feature is current and its shade list is bound. */
    @Test
    public void menuOpensPanelWithShadeList() throws Exception {
        FaceFoundationPanel panel = PanelOpener.open(BeautyMode.SKIN_TONER, FaceFoundationPanel.class);
        assertEquals(BeautyMode.SKIN_TONER, StatusManager.getInstance().getBeautyMode());
        assertNotNull(((RecyclerView) panel.getView().findViewById(R.id.colorGridView)).getAdapter());
    }

    /** From the app's start (its own SKU request), the panel opens on the server's foundation SKU and lists its shades; a tap applies one. */
    @Test
    public void serverSkuShadesAreListed() throws Exception {
        FaceFoundationPanel panel = PanelOpener.openFromStart(BeautyMode.SKIN_TONER, FaceFoundationPanel.class);
        assertEquals("sku-found-silk", panel.eyelashesMenu.getSku().getGuid());
        RecyclerView shades = panel.getView().findViewById(R.id.colorGridView);
        PanelOpener.await(() -> shades.getAdapter().getItemCount() >= 3);
        // The "none" entry, then the SKU's two shades.
        assertEquals(3, shades.getAdapter().getItemCount());

        // Tapping the second shade puts it in the session's foundation.
        shades.findViewHolderForAdapterPosition(2).itemView.performClick();
        PanelOpener.idle();
        assertEquals("pal-found-beige", panel.getSessionData().getSkinToner().getPaletteGuid());
    }
}

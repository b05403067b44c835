package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.eyelashes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.RecyclerView;

import com.pf.ymk.model.BeautyMode;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuDownloadTest;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.PanelOpener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EyelashesTest {
    @Before
    public void startServer() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
    }

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /**
     * After the app's SKU request (as after the splash), the menu's EYE_LASHES item opens the panel
     * on the server's lash SKU: the "no lashes" entry, then the SKU's two lash palettes. The first is
     * applied on opening; a tap on the second puts its lashes in the photo's session (the beautify
     * request), and a tap on "no lashes" takes them off.
     */
    @Test
    public void tapOnLashAppliesIt() throws Exception {
        SkuDownloadTest.requestSkus();

        EyelashesFragment panel = PanelOpener.open(BeautyMode.EYE_LASHES, EyelashesFragment.class);
        assertEquals(BeautyMode.EYE_LASHES, StatusManager.getInstance().getBeautyMode());
        RecyclerView grid = panel.getView().findViewById(R.id.eyelashContainer).findViewById(R.id.itemGridView);
        PanelOpener.await(() -> grid.getAdapter().getItemCount() >= 3 && panel.getSessionData().getEyeLashes() != null);
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals("pat-lash-natural", panel.getSessionData().getEyeLashes().getPatternGuid());

        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        PanelOpener.await(() -> "pat-lash-drama".equals(panel.getSessionData().getEyeLashes().getPatternGuid()));
        assertEquals("pal-lash-drama", panel.getSessionData().getEyeLashes().getPaletteGuid());
        assertEquals("sku-lash-volume", panel.getSessionData().getEyeLashes().getSkuGuid());

        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        PanelOpener.await(() -> panel.getSessionData().getEyeLashes() == null);
        assertNull(panel.getSessionData().getEyeLashes());
    }
}

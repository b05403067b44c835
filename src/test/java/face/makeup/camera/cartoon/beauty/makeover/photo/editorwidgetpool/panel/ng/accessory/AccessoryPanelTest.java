package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.accessory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

import contentserver.ContentServer;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ItemCatalog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.PanelOpener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.slider.SliderPanelsTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Accessories (8m): the hat item of the editor's accessories menu opens its panel on a photo. The
 * hat is the accessory with built-in items (the item catalog's hats of the built-in SKU); the
 * other accessories list the store's downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessoryPanelTest {
    private static final String HAT = "161019_hats_05";

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /** The panel lists the catalog's hats; a tap on one puts it in the photo's hat entry. */
    @Test
    public void menuOpensThePanelAndATapAppliesACatalogHat() throws Exception {
        EditViewActivity activity = SliderPanelsTest.openEditor();
        Fragment panel = SliderPanelsTest.openFeature(activity, BeautyMode.HAT, ItemSubType.NONE);
        assertTrue(panel instanceof HatPanel);
        assertTrue(panel.getView().isShown());
        assertEquals(BeautyMode.HAT, StatusManager.getInstance().getBeautyMode());

        HatPanel hatPanel = (HatPanel) panel;
        RecyclerView hats = panel.getView().findViewById(R.id.patternRecyclerView);
        PanelOpener.await(() -> hats.getAdapter() != null && hats.getAdapter().getItemCount() > ItemCatalog.BeautyItem.hats.size());
        // The "none" entry, then the catalog's hats.
        assertEquals(1 + ItemCatalog.BeautyItem.hats.size(), hats.getAdapter().getItemCount());
        assertNull(hatPanel.getSessionData().getHatData());

        int hat = ((AccessoryPatternAdapter) hats.getAdapter()).indexOf(HAT);
        hats.findViewHolderForAdapterPosition(hat).itemView.performClick();
        PanelOpener.await(() -> hatPanel.getSessionData().getHatData() != null);
        assertEquals(HAT, hatPanel.getSessionData().getHatData().getPatternGuid());
    }
}

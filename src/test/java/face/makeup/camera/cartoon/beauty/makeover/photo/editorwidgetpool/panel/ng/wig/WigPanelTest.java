package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.wig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

import contentserver.ContentServer;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ItemCatalog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.PanelOpener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.slider.SliderPanelsTest;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.wigpreviewview.WigPreviewManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Wig (8l): the hair-style item of the editor's hair menu opens its panel on a photo. */
@RunWith(RobolectricTestRunner.class)
public class WigPanelTest {
    private static final String PIXIE = "patten_wig_05";

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /** The panel lists the built-in SKU's wigs from the item catalog, each with its thumbnail; a tap on one puts it in the photo's wig setting. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void menuOpensThePanelAndATapAppliesACatalogWig() throws Exception {
        EditViewActivity activity = SliderPanelsTest.openEditor();
        Fragment panel = SliderPanelsTest.openFeature(activity, BeautyMode.WIG, ItemSubType.NONE);
        assertTrue(panel instanceof WigPanel);
        assertTrue(panel.getView().isShown());
        assertEquals(BeautyMode.WIG, StatusManager.getInstance().getBeautyMode());

        WigPanel wigPanel = (WigPanel) panel;
        RecyclerView wigs = panel.getView().findViewById(R.id.patternGridView);
        PanelOpener.await(() -> wigs.getAdapter() != null && wigs.getAdapter().getItemCount() > ItemCatalog.BeautyItem.wigs.size());
        // The "none" entry, then the catalog's wigs, each showing its own thumbnail.
        assertEquals(1 + ItemCatalog.BeautyItem.wigs.size(), wigs.getAdapter().getItemCount());
        assertNotEquals(PanelOpener.thumbnailColor(wigs, 1), PanelOpener.thumbnailColor(wigs, 2));

        int pixie = ((WigPatternAdapter) wigs.getAdapter()).indexOf(PIXIE);
        wigs.scrollToPosition(pixie);
        PanelOpener.idle();
        wigs.findViewHolderForAdapterPosition(pixie).itemView.performClick();
        PanelOpener.await(() -> isApplied(wigPanel));
        assertEquals(PIXIE, wigPanel.getSessionData().getWigSetting().getPatternGuid());

        // The wig's overlay is a layer over the photo (the panel area above the bottom menu), and a
        // drag on it moves the wig.
        View layer = panel.getView().findViewById(R.id.wigPreviewView);
        View photo = activity.findViewById(R.id.panZoomViewer);
        assertEquals(photo.getWidth(), layer.getWidth());
        assertEquals(activity.findViewById(R.id.editViewBottomToolbar).getTop(), layer.getHeight());
        View wig = panel.getView().findViewById(R.id.wigView);
        PanelOpener.await(wig::isShown);
        float[] at = PanelOpener.centre(wig);
        PanelOpener.touch(activity, at[0], at[1], at[0] + 30, at[1] + 20, at[0] + 30, at[1] + 20);
        assertEquals(30, WigPreviewManager.getInstance().getWarpData().offsetX, 0.01);
        assertEquals(20, WigPreviewManager.getInstance().getWarpData().offsetY, 0.01);
    }

    private static boolean isApplied(WigPanel panel) {
        return panel.getSessionData().getWigSetting() != null && PIXIE.equals(panel.getSessionData().getWigSetting().getPatternGuid());
    }
}

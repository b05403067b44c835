package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.accessory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

import contentserver.ContentServer;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types.CategoryType;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ItemCatalog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.ExtraDownloadActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.ExtraDownloadCategoryActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.PanelOpener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.slider.SliderPanelsTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import w.dialogs.BusyIndicatorDialog;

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
        // As a person waits: the editor's first room is up and its busy indicator is gone.
        PanelOpener.await(() -> activity.getCurrentPanel() != null && activity.getCurrentPanel().isResumed() && !busy());
        Fragment panel = SliderPanelsTest.openFeature(activity, BeautyMode.HAT, ItemSubType.NONE);
        assertTrue(panel instanceof HatPanel);
        assertTrue(panel.getView().isShown());
        assertEquals(BeautyMode.HAT, StatusManager.getInstance().getBeautyMode());

        HatPanel hatPanel = (HatPanel) panel;
        RecyclerView hats = panel.getView().findViewById(R.id.patternRecyclerView);
        PanelOpener.await(() -> hats.getAdapter() != null && hats.getAdapter().getItemCount() > ItemCatalog.BeautyItem.hats.size()
                && previewShown(panel));
        // The "none" entry, then the catalog's hats.
        assertEquals(1 + ItemCatalog.BeautyItem.hats.size(), hats.getAdapter().getItemCount());
        assertNull(hatPanel.getSessionData().getHatData());

        int hat = ((AccessoryPatternAdapter) hats.getAdapter()).indexOf(HAT);
        hats.findViewHolderForAdapterPosition(hat).itemView.performClick();
        PanelOpener.await(() -> hatPanel.getSessionData().getHatData() != null);
        assertEquals(HAT, hatPanel.getSessionData().getHatData().getPatternGuid());

        // The accessories' overlay lies over the photo: its layer spans the panel area above the
        // bottom menu, and the overlay in it has the photo's width and a height.
        View layer = panel.getView().findViewById(R.id.accessoryPreviewView);
        View overlay = layer.findViewById(R.id.accessoryView);
        assertEquals(activity.findViewById(R.id.editViewBottomToolbar).getTop(), layer.getHeight());
        assertEquals(activity.findViewById(R.id.panZoomViewer).getWidth(), overlay.getWidth());
        assertTrue(overlay.isShown() && overlay.getHeight() > 0);
    }

    /**
     * The eyewear panel's store page (the category page of the eyewear category, read from the
     * category tree) lists the server's eyewear look; once downloaded, the panel lists its pattern
     * and a tap puts it in the photo's eyewear entry.
     */
    @Test
    public void downloadedEyewearIsListedAndApplied() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExtraDownloadCategoryActivity.class)
                .putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.getId(CategoryType.EYE_WEAR));
        ExtraDownloadActivity store = Robolectric.buildActivity(ExtraDownloadCategoryActivity.class, intent).setup().get();
        RecyclerView looks = store.findViewById(R.id.extraDownloadList);
        PanelOpener.await(() -> looks.getChildCount() > 0);
        assertEquals(1, looks.getChildCount());
        assertEquals("Round Glasses", ((TextView) looks.getChildAt(0)).getText().toString());
        looks.getChildAt(0).performClick();
        PanelOpener.await(store::isFinishing);
        assertTrue(store.isFinishing());

        EyeWearPanel panel = PanelOpener.open(BeautyMode.EYE_WEAR, EyeWearPanel.class);
        assertTrue(panel.getView().isShown());
        RecyclerView patterns = panel.getView().findViewById(R.id.patternRecyclerView);
        PanelOpener.await(() -> patterns.getAdapter() != null && patterns.getAdapter().getItemCount() > 1 && previewShown(panel));
        int glasses = ((AccessoryPatternAdapter) patterns.getAdapter()).indexOf("ew-round");
        assertTrue(glasses > 0);
        patterns.findViewHolderForAdapterPosition(glasses).itemView.performClick();
        PanelOpener.await(() -> panel.getSessionData().getEyeWearData() != null && "ew-round".equals(panel.getSessionData().getEyeWearData().getPatternGuid()));
        assertEquals("ew-round", panel.getSessionData().getEyeWearData().getPatternGuid());
    }

    /**
     * The panel's opening preview is done: its colour list is bound (the preview starts then) and
     * no busy indicator is up. A tap before that is overwritten by the preview's restored
     * selection; a person cannot tap through the busy indicator.
     */
    private static boolean previewShown(Fragment panel) {
        return ((RecyclerView) panel.getView().findViewById(R.id.colorRecyclerView)).getAdapter() != null && !busy();
    }

    private static boolean busy() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof BusyIndicatorDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }
}

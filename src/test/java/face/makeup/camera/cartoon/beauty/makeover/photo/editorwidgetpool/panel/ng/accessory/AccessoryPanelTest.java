package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.accessory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.RectF;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pf.ymk.model.BeautyMode;

import contentserver.ContentServer;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types.CategoryType;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.VenusHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.panzoomviewer.ImageViewer;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ItemCatalog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.ExtraDownloadActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.ExtraDownloadCategoryActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.accessorypreviewview.AccessoryDrawingCtrl;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.PanelOpener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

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

    /**
     * From the app's start, the panel lists the catalog's hats with their thumbnails; a tap on one
     * puts it on the face in the photo's hat entry, and the overlay frames it there: a drag from the
     * frame moves it, as an undo step.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void menuOpensThePanelAndATapAppliesACatalogHat() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        HatPanel panel = PanelOpener.openFromStart(BeautyMode.HAT, HatPanel.class);
        EditViewActivity activity = (EditViewActivity) panel.getActivity();
        assertTrue(panel.getView().isShown());
        assertEquals(BeautyMode.HAT, StatusManager.getInstance().getBeautyMode());

        RecyclerView hats = panel.getView().findViewById(R.id.patternRecyclerView);
        PanelOpener.await(() -> hats.getAdapter() != null && hats.getAdapter().getItemCount() > ItemCatalog.BeautyItem.hats.size()
                && previewShown(panel));
        // The "none" entry, then the catalog's hats, each showing its own thumbnail.
        assertEquals(1 + ItemCatalog.BeautyItem.hats.size(), hats.getAdapter().getItemCount());
        assertNotEquals(PanelOpener.thumbnailColor(hats, 1), PanelOpener.thumbnailColor(hats, 2));

        int hat = ((AccessoryPatternAdapter) hats.getAdapter()).indexOf(HAT);
        hats.findViewHolderForAdapterPosition(hat).itemView.performClick();
        PanelOpener.await(() -> HAT.equals(hatOf(panel)));
        assertEquals(HAT, hatOf(panel));

        // The accessories' overlay lies over the photo: its layer spans the panel area above the
        // bottom menu, and the overlay in it has the photo's width and a height.
        View layer = panel.getView().findViewById(R.id.accessoryPreviewView);
        View overlay = layer.findViewById(R.id.accessoryView);
        assertEquals(activity.findViewById(R.id.editViewBottomToolbar).getTop(), layer.getHeight());
        assertEquals(activity.findViewById(R.id.panZoomViewer).getWidth(), overlay.getWidth());
        assertTrue(overlay.isShown() && overlay.getHeight() > 0);

        // The engine put the hat on the face (its place in the face box, which is the whole photo
        // here); the overlay frames it there on the shown photo, and a drag from the frame moves it.
        AccessoryDrawingCtrl.DrawInfo picked = placeOf(panel);
        assertEquals(0.5, picked.centerX, 1e-6);
        assertEquals(0.2, picked.centerY, 1e-6);
        ImageViewer viewer = activity.findViewById(R.id.panZoomViewer);
        RectF photo = new RectF(0, 0, viewer.getCurrentImage().getWidth(), viewer.getCurrentImage().getHeight());
        viewer.getInfo().viewState.matrix.mapRect(photo);
        int[] at = new int[2];
        viewer.getLocationInWindow(at);
        float x = at[0] + photo.left + picked.centerX * photo.width();
        float y = at[1] + photo.top + picked.centerY * photo.height();
        PanelOpener.touch(activity, x, y, x, y + 20, x, y + 20);
        PanelOpener.await(() -> VenusHelper.getInstance().getHatModel().centerY != picked.centerY && !busy());
        assertEquals(picked.centerY + 20 / photo.height(), placeOf(panel).centerY, 1e-4);
        assertEquals(placeOf(panel).centerY, VenusHelper.getInstance().getHatModel().centerY, 1e-6);

        // The move is in the hat room's history step: undo takes the hat off, redo puts it back
        // where it was moved to.
        float moved = placeOf(panel).centerY;
        View redo = activity.findViewById(R.id.editViewRedoBtn);
        click(activity.findViewById(R.id.editViewUndoBtn));
        PanelOpener.await(() -> hatOf(panel).isEmpty() && redo.isEnabled());
        assertEquals("", hatOf(panel));
        click(redo);
        PanelOpener.await(() -> HAT.equals(hatOf(panel)) && !redo.isEnabled());
        assertEquals(moved, placeOf(panel).centerY, 1e-6);
    }

    private static void click(View button) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // past the click guard's interval
        button.performClick();
    }

    private static String hatOf(HatPanel panel) {
        return panel.getSessionData().getHatData() == null ? "" : panel.getSessionData().getHatData().getPatternGuid();
    }

    private static AccessoryDrawingCtrl.DrawInfo placeOf(HatPanel panel) {
        return (AccessoryDrawingCtrl.DrawInfo) panel.getSessionData().getHatData().getModel();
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

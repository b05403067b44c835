package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.hairdye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import android.support.v4.app.Fragment;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

import contentserver.ContentServer;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.PanelOpener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.slider.SliderPanelsTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Hair dye (8j): the hair-colour item of the editor's hair menu opens its panel on a photo. */
@RunWith(RobolectricTestRunner.class)
public class HairDyePanelTest {
    @After
    public void stopServer() {
        ContentServer.stop();
    }

    @Test
    public void menuOpensThePanel() throws Exception {
        EditViewActivity activity = SliderPanelsTest.openEditor();
        Fragment panel = SliderPanelsTest.openFeature(activity, BeautyMode.HAIR_DYE, ItemSubType.NONE);
        assertTrue(panel instanceof HairDyePanel);
        assertTrue(panel.getView().isShown());
        assertEquals(BeautyMode.HAIR_DYE, StatusManager.getInstance().getBeautyMode());
    }

    /**
     * The Manual button opens the brush over the photo: its top bar (Close, Apply), the brush and
     * eraser choice and the five brush sizes show, with the photo's band between the bars.
     */
    @Test
    public void manualBrushShowsItsBars() throws Exception {
        HairDyePanel panel = PanelOpener.open(BeautyMode.HAIR_DYE, HairDyePanel.class);
        panel.getView().findViewById(R.id.editingManualButton).performClick();
        PanelOpener.idle();
        View brush = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (int id : new int[]{R.id.editingActionBarCloseButton, R.id.editingActionBarApplyButton, R.id.categoryLoopView,
                R.id.panelHairDyeBrushSizeBtn1, R.id.panelHairDyeBrushSizeBtn5}) {
            View view = brush.findViewById(id);
            assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        }
        View topBar = brush.findViewById(R.id.brushFineTuneTopBarArea);
        View brushBar = brush.findViewById(R.id.hairDyeFineTuneActionBar);
        assertTrue(brushBar.getTop() - topBar.getBottom() > brush.getHeight() / 2);
    }

    /**
     * From the app's start (its own SKU request), the panel opens on the server's hair-dye SKU and lists its shades; a tap
     * applies one, and another product picked applies its first shade with its pattern.
     */
    @Test
    public void serverSkuShadesAreListed() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        HairDyePanel panel = PanelOpener.openFromStart(BeautyMode.HAIR_DYE, HairDyePanel.class);
        assertEquals("sku-hair-shine", panel.skuUnit.getSku().getGuid());
        RecyclerView shades = panel.getView().findViewById(R.id.colorGridView);
        PanelOpener.await(() -> shades.getAdapter().getItemCount() >= 3);
        // The "none" entry, then the SKU's two shades.
        assertEquals(3, shades.getAdapter().getItemCount());

        shades.findViewHolderForAdapterPosition(2).itemView.performClick();
        PanelOpener.await(() -> isBurgundy(panel));
        assertEquals("pal-hair-burgundy", panel.getSessionData().getHairDyeItem().getPaletteGuid());

        // Another product picked in the product chooser puts its first shade on with that shade's pattern.
        PanelOpener.productRow(panel.getView().findViewById(R.id.skuSeriesGridView), "Silk Hair Colour").performClick();
        PanelOpener.await(() -> "pal-hair-ash".equals(panel.getSessionData().getHairDyeItem().getPaletteGuid()));
        assertEquals("sku-hair-silk", panel.getSessionData().getHairDyeItem().getSkuGuid());
        assertEquals("pat-hair-silk", panel.getSessionData().getHairDyeItem().getPatternGuid());
    }

    /**
     * The two-colour chooser's colour row shows the plain circle behind each shade, and the shine circle once the mask
     * mode is on.
     */
    @Test
    public void colorRowShowsTheMaskModesCircle() throws Exception {
        HairDyePanel panel = PanelOpener.open(BeautyMode.HAIR_DYE, HairDyePanel.class);
        RecyclerView row = panel.getView().findViewById(R.id.perfectStyleWidgets).findViewById(R.id.colorRecyclerView);
        HairDyeColorAdapter adapter = (HairDyeColorAdapter) row.getAdapter();
        PanelOpener.await(() -> adapter.getItemCount() > 0);
        adapter.setMaskEnabled(false);
        BitmapDrawable plain = (BitmapDrawable) background(adapter, row);
        adapter.setMaskEnabled(true);
        BitmapDrawable shine = (BitmapDrawable) background(adapter, row);
        assertFalse(plain.getBitmap().sameAs(shine.getBitmap()));
    }

    private static android.graphics.drawable.Drawable background(HairDyeColorAdapter adapter, RecyclerView row) {
        HairDyeColorAdapter.ColorViewHolder holder = adapter.createViewHolder(row, HairDyeColorAdapter.ViewType.COLOR.ordinal());
        adapter.bindViewHolder(holder, 0);
        return holder.itemView.findViewById(R.id.colorItemColorTexture).getBackground();
    }

    private static boolean isBurgundy(HairDyePanel panel) {
        return panel.getSessionData().getHairDyeItem() != null && "pal-hair-burgundy".equals(panel.getSessionData().getHairDyeItem().getPaletteGuid());
    }
}

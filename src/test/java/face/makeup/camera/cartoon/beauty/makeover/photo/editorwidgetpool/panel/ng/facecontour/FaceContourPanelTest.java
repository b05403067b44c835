package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.facecontour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.SeekBar;

import android.support.v4.app.Fragment;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

import contentserver.ContentServer;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.PanelOpener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.slider.SliderPanelsTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Face contour and highlight (8i): the two items of the editor's face menu open their panels on a photo. */
@RunWith(RobolectricTestRunner.class)
public class FaceContourPanelTest {
    @After
    public void stopServer() {
        ContentServer.stop();
    }

    @Test
    public void contourAndHighlightItemsOpenTheirPanels() throws Exception {
        EditViewActivity activity = SliderPanelsTest.openEditor();
        Fragment contour = SliderPanelsTest.openFeature(activity, BeautyMode.FACE_CONTOUR, ItemSubType.CONTOUR);
        assertTrue(contour instanceof FaceContourPanel && !(contour instanceof FaceHighlightPanel));
        assertEquals(ItemSubType.CONTOUR, StatusManager.getInstance().getItemSubType());
        // A drag of the contour slider with no shade row chosen (the built-in SKU's perfect-style rows).
        dragContourSlider(contour, 70);

        Fragment highlight = SliderPanelsTest.openFeature(activity, BeautyMode.FACE_CONTOUR, ItemSubType.HIGHLIGHT);
        assertTrue(highlight instanceof FaceHighlightPanel);
        assertEquals(ItemSubType.HIGHLIGHT, StatusManager.getInstance().getItemSubType());
    }

    /**
     * From the app's start (its own SKU request), the contour panel opens on the server's contour
     * SKU and lists its shades; a tap applies one (also after "none", which hides the sliders until
     * a shade is picked), and the contour slider sets its strength in the photo's history.
     */
    @Test
    public void serverSkuShadesAreListed() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        FaceContourPanel panel = PanelOpener.openFromStart(BeautyMode.FACE_CONTOUR, FaceContourPanel.class);
        assertEquals("sku-contour-sculpt", panel.skuUnit.getSku().getGuid());
        RecyclerView shades = panel.getView().findViewById(R.id.paletteRecyclerView);
        PanelOpener.await(() -> positionOf(shades, "pal-contour-taupe") >= 0);
        // The SKU's first shade is applied on opening (highlight and contour of one kit).
        assertTrue(positionOf(shades, "pal-contour-bronze") > 0);
        assertEquals("pal-contour-bronze", panel.getSessionData().getContour().getPaletteGuid());

        // "None" clears the shades and hides both sliders; a shade picked after it shows them again.
        RecyclerView patterns = panel.getView().findViewById(R.id.patternRecyclerView);
        RecyclerView.Adapter<?> before = patterns.getAdapter();
        shades.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The panel lists the patterns again for "none" before it takes another shade.
        PanelOpener.await(() -> patterns.getAdapter() != before && patterns.getAdapter().getItemCount() > 1);
        PanelOpener.idle();
        assertTrue(TextUtils.isEmpty(panel.getSessionData().getContour().getPaletteGuid()));
        assertEquals(View.GONE, panel.getView().findViewById(R.id.seek_bar_unit_2).getVisibility());
        shades.findViewHolderForAdapterPosition(positionOf(shades, "pal-contour-taupe")).itemView.performClick();
        PanelOpener.await(() -> "pal-contour-taupe".equals(panel.getSessionData().getContour().getPaletteGuid()));
        assertEquals("pal-contour-taupe", panel.getSessionData().getContour().getPaletteGuid());
        assertEquals("pal-contour-taupe", panel.getSessionData().getHighlight().getPaletteGuid());
        assertTrue(panel.getView().findViewById(R.id.seek_bar_unit_1).isShown());
        assertTrue(panel.getView().findViewById(R.id.seek_bar_unit_2).isShown());

        dragContourSlider(panel, 70);
        PanelOpener.await(() -> contourStrength(StatusManager.getInstance().getCurrentImageState().getEditInfo().getDataEditCenter()) == 70);
        assertEquals(70, contourStrength(panel.getSessionData()));
        assertEquals(70, contourStrength(StatusManager.getInstance().getCurrentImageState().getEditInfo().getDataEditCenter()));
    }

    /**
     * At a phone's size, with the server's contour product chosen, the Perfect style layer lies over
     * none of the shades: they show, a finger's tap on one applies it and frames it.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void brandShadesShowAndTakeTaps() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        FaceContourPanel panel = PanelOpener.openFromStart(BeautyMode.FACE_CONTOUR, FaceContourPanel.class);
        RecyclerView shades = panel.getView().findViewById(R.id.paletteRecyclerView);
        PanelOpener.await(() -> positionOf(shades, "pal-contour-taupe") >= 0);
        assertTrue(shades.isShown());
        assertFalse(panel.getView().findViewById(R.id.perfectStyleWidgets).isShown());
        // The taupe shade's colours, in the entry after its palette's.
        int taupe = positionOf(shades, "pal-contour-taupe") + 1;
        shades.scrollToPosition(taupe);
        PanelOpener.idle();
        float[] at = PanelOpener.centre(shades.findViewHolderForAdapterPosition(taupe).itemView);
        PanelOpener.touch(panel.getActivity(), at[0], at[1], at[0], at[1]);
        PanelOpener.await(() -> "pal-contour-taupe".equals(panel.getSessionData().getContour().getPaletteGuid()));
        assertEquals("pal-contour-taupe", panel.getSessionData().getContour().getPaletteGuid());
        assertTrue(shades.findViewHolderForAdapterPosition(taupe).itemView.isActivated());
    }

    private static void dragContourSlider(Fragment panel, int value) throws Exception {
        SeekBar bar = panel.getView().findViewById(R.id.seek_bar_unit_2).findViewById(R.id.unitSeekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(value);
        drag.onProgressChanged(bar, value, true);
        drag.onStopTrackingTouch(bar);
        PanelOpener.idle();
    }

    private static int contourStrength(DataEditCenter edit) {
        DataEditCenter.ColorItem contour = edit.getContour();
        return contour == null || contour.getColorIndex() < 0 ? -1 : contour.getColors().get(contour.getColorIndex()).getIntensity();
    }

    private static int positionOf(RecyclerView shades, String paletteGuid) {
        FaceContourPaletteAdapter adapter = (FaceContourPaletteAdapter) shades.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).getPalette() != null && paletteGuid.equals(adapter.getItem(i).getPalette().getId())) {
                return i;
            }
        }
        return -1;
    }
}

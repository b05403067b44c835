package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.eyelashes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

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
     * From the app's start (its own SKU request), the menu's EYE_LASHES item opens the panel
     * on the server's lash SKU: the "no lashes" entry, then the SKU's two lash palettes. The first is
     * applied on opening; a tap on the second puts its lashes in the photo's session (the beautify
     * request), a drag of the intensity slider applies them again at the new intensity, and a tap
     * on "no lashes" takes them off.
     */
    @Test
    public void tapOnLashAppliesIt() throws Exception {
        EyelashesFragment panel = PanelOpener.openFromStart(BeautyMode.EYE_LASHES, EyelashesFragment.class);
        assertEquals(BeautyMode.EYE_LASHES, StatusManager.getInstance().getBeautyMode());
        RecyclerView grid = panel.getView().findViewById(R.id.eyelashContainer).findViewById(R.id.itemGridView);
        PanelOpener.await(() -> grid.getAdapter().getItemCount() >= 3 && panel.getSessionData().getEyeLashes() != null);
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals("pat-lash-natural", panel.getSessionData().getEyeLashes().getPatternGuid());

        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        PanelOpener.await(() -> "pat-lash-drama".equals(panel.getSessionData().getEyeLashes().getPatternGuid()));
        assertEquals("pal-lash-drama", panel.getSessionData().getEyeLashes().getPaletteGuid());
        assertEquals("sku-lash-volume", panel.getSessionData().getEyeLashes().getSkuGuid());

        SeekBar slider = panel.getView().findViewById(R.id.unitSeekBar);
        tap(slider, slider.getWidth() / 4f);
        assertTrue(slider.getProgress() < 40);
        PanelOpener.await(() -> panel.getSessionData().getEyeLashes().getIntensity() == slider.getProgress());
        assertEquals(slider.getProgress(), panel.getSessionData().getEyeLashes().getIntensity(), 0f);
        assertEquals("pat-lash-drama", panel.getSessionData().getEyeLashes().getPatternGuid());

        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        PanelOpener.await(() -> panel.getSessionData().getEyeLashes() == null);
        assertNull(panel.getSessionData().getEyeLashes());
    }

    /**
     * A tap on the tab bar's "Mascara" shows the mascara list: the "none" entry and the server's
     * mascara SKU shade; a tap on the shade puts the mascara (its SKU, pattern and shade) in the
     * photo's eyelashes.
     */
    @Test
    public void mascaraTabAppliesMascara() throws Exception {
        EyelashesFragment panel = PanelOpener.openFromStart(BeautyMode.EYE_LASHES, EyelashesFragment.class);
        View tabs = panel.getView().findViewById(R.id.categoryLoopView);
        tap(tabs, tabs.getWidth() - 1f);
        View mascara = panel.getView().findViewById(R.id.mascaraContainer);
        assertEquals(View.VISIBLE, mascara.getVisibility());
        assertEquals(View.GONE, panel.getView().findViewById(R.id.eyelashContainer).getVisibility());
        RecyclerView grid = mascara.findViewById(R.id.itemGridView);
        PanelOpener.await(() -> grid.getAdapter().getItemCount() >= 2 && grid.findViewHolderForAdapterPosition(1) != null);
        assertEquals(2, grid.getAdapter().getItemCount());

        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        PanelOpener.await(() -> "sku-mascara-length".equals(panel.getSessionData().getEyeLashes().getSkuGuid()));
        assertEquals("sku-mascara-length", panel.getSessionData().getEyeLashes().getSkuGuid());
        assertEquals("pat-mascara-length", panel.getSessionData().getEyeLashes().getPatternGuid());
        assertEquals("pal-mascara-black", panel.getSessionData().getEyeLashes().getPaletteGuid());
    }

    /**
     * Each tab lists its products above its list: on the mascara tab, the built-in product and the
     * server's mascara; a tap on the mascara puts it on the photo in place of the lashes that the
     * room applied on opening.
     */
    @Test
    public void mascaraProductTapAppliesIt() throws Exception {
        EyelashesFragment panel = PanelOpener.openFromStart(BeautyMode.EYE_LASHES, EyelashesFragment.class);
        PanelOpener.await(() -> panel.getSessionData().getEyeLashes() != null);
        assertEquals("sku-lash-volume", panel.getSessionData().getEyeLashes().getSkuGuid());
        View tabs = panel.getView().findViewById(R.id.categoryLoopView);
        tap(tabs, tabs.getWidth() - 1f);
        RecyclerView products = panel.getView().findViewById(R.id.mascaraContainer).findViewById(R.id.skuSeriesGridView);
        PanelOpener.await(() -> products.getChildCount() >= 2);
        assertEquals(2, products.getAdapter().getItemCount());

        PanelOpener.productRow(products, "Length Mascara").performClick();
        PanelOpener.await(() -> "sku-mascara-length".equals(panel.getSessionData().getEyeLashes().getSkuGuid()));
        assertEquals("sku-mascara-length", panel.getSessionData().getEyeLashes().getSkuGuid());
        assertEquals("pal-mascara-black", panel.getSessionData().getEyeLashes().getPaletteGuid());
    }

    /** A finger put down and lifted at x on the view (a tap on a slider or on the tab bar). */
    private static void tap(View view, float x) {
        long down = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}

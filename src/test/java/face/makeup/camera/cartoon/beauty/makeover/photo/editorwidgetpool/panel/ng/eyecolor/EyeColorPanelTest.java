package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyecolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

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

/** Eye colour (8k): the eye-contact item of the editor's eye menu opens its panel on a photo. */
@RunWith(RobolectricTestRunner.class)
public class EyeColorPanelTest {
    @After
    public void stopServer() {
        ContentServer.stop();
    }

    @Test
    public void menuOpensThePanel() throws Exception {
        EditViewActivity activity = SliderPanelsTest.openEditor();
        Fragment panel = SliderPanelsTest.openFeature(activity, BeautyMode.EYE_CONTACT, ItemSubType.NONE);
        assertTrue(panel instanceof EyeColorPanel);
        assertTrue(panel.getView().isShown());
        assertEquals(BeautyMode.EYE_CONTACT, StatusManager.getInstance().getBeautyMode());
    }

    /** From the app's start (its own SKU request), the panel opens on the server's lens SKU and lists its lenses; a tap applies one. */
    @Test
    public void serverSkuShadesAreListed() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        EyeColorPanel panel = PanelOpener.openFromStart(BeautyMode.EYE_CONTACT, EyeColorPanel.class);
        RecyclerView lenses = panel.getView().findViewById(R.id.patternGridView);
        PanelOpener.await(() -> lenses.getAdapter().getItemCount() >= 3);
        assertEquals("sku-lens-hazel", panel.skuManager.getSku().getGuid());
        // The "original" (no lens) entry, then the SKU's two lenses (not the built-in one); the colours are the lens SKU's alone, no other feature's.
        assertEquals(3, lenses.getAdapter().getItemCount());
        RecyclerView colors = panel.getView().findViewById(R.id.colorGridView);
        PanelOpener.await(() -> colors.getAdapter().getItemCount() > 0);
        assertEquals(1, colors.getAdapter().getItemCount());
        // The product bar names the SKU (its long name, from the SKU's metadata), not its guid.
        TextView productName = panel.getView().findViewById(R.id.product_name);
        PanelOpener.await(() -> "Hazel Colour Lenses".contentEquals(productName.getText()));
        assertEquals("Hazel Colour Lenses", productName.getText().toString());

        // The lens is applied on opening; tapping "original", then the lens, takes it off and puts it back.
        assertEquals("pat-lens-hazel", panel.getSessionData().getEyeContact().getPatternGuid());
        lenses.findViewHolderForAdapterPosition(0).itemView.performClick();
        PanelOpener.idle();
        assertEquals("", panel.getSessionData().getEyeContact().getPatternGuid());
        lenses.findViewHolderForAdapterPosition(((EyeColorPatternAdapter) lenses.getAdapter()).indexOf("pat-lens-hazel")).itemView.performClick();
        for (int i = 0; i < 600 && !"pat-lens-hazel".equals(panel.getSessionData().getEyeContact().getPatternGuid()); i++) {
            PanelOpener.idle();
        }
        assertEquals("pat-lens-hazel", panel.getSessionData().getEyeContact().getPatternGuid());
        assertEquals("sku-lens-hazel", panel.getSessionData().getEyeContact().getSkuGuid());
    }
}

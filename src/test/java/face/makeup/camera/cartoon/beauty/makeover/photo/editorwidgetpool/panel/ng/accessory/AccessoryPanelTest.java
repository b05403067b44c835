package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.accessory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

import contentserver.ContentServer;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.slider.SliderPanelsTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Accessories (8m): the eyewear item of the editor's accessories menu opens its panel on a photo. */
@RunWith(RobolectricTestRunner.class)
public class AccessoryPanelTest {
    @After
    public void stopServer() {
        ContentServer.stop();
    }

    @Test
    public void menuOpensThePanel() throws Exception {
        EditViewActivity activity = SliderPanelsTest.openEditor();
        Fragment panel = SliderPanelsTest.openFeature(activity, BeautyMode.EYE_WEAR, ItemSubType.NONE);
        assertTrue(panel instanceof EyeWearPanel);
        assertTrue(panel.getView().isShown());
        assertEquals(BeautyMode.EYE_WEAR, StatusManager.getInstance().getBeautyMode());
    }
}

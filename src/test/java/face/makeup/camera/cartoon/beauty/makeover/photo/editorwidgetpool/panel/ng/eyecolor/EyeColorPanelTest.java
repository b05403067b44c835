package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyecolor;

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
}

package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.facepaint;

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

/** Face paint (8n): the face-art item of the editor's face menu opens its panel on a photo. */
@RunWith(RobolectricTestRunner.class)
public class FacePaintPanelTest {
    @After
    public void stopServer() {
        ContentServer.stop();
    }

    @Test
    public void menuOpensThePanel() throws Exception {
        EditViewActivity activity = SliderPanelsTest.openEditor();
        Fragment panel = SliderPanelsTest.openFeature(activity, BeautyMode.FACE_ART, ItemSubType.NONE);
        assertTrue(panel instanceof FacePaintPanel);
        assertTrue(panel.getView().isShown());
        assertEquals(BeautyMode.FACE_ART, StatusManager.getInstance().getBeautyMode());
    }
}

package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.facecontour;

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

        Fragment highlight = SliderPanelsTest.openFeature(activity, BeautyMode.FACE_CONTOUR, ItemSubType.HIGHLIGHT);
        assertTrue(highlight instanceof FaceHighlightPanel);
        assertEquals(ItemSubType.HIGHLIGHT, StatusManager.getInstance().getItemSubType());
    }
}

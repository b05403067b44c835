package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivityTest;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.PanelOpener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MakeupMenuLooksTest {
    @Before
    public void startServer() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
    }

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /** The menu's Looks entry leaves the feature panel (lipstick, opened first) for the Looks room. */
    @Test
    public void looksEntrySwitchesToLooks() throws Exception {
        EditViewActivity activity = EditViewActivityTest.openWithPhoto(EditViewActivity.class, new Intent());
        MakeupMenuBottomToolbar menu = (MakeupMenuBottomToolbar) activity.getSupportFragmentManager().findFragmentById(R.id.editViewBottomToolbar);
        menu.enterPanelByMode(MakeupMode.LOOKS, BeautyMode.UNDEFINED);
        for (int i = 0; i < 100 && StatusManager.getInstance().getMakeupMode() != MakeupMode.LOOKS; i++) {
            PanelOpener.idle();
        }
        PanelOpener.idle();
        assertEquals(MakeupMode.LOOKS, StatusManager.getInstance().getMakeupMode());
        assertEquals(BeautyMode.UNDEFINED, StatusManager.getInstance().getBeautyMode());
        assertNull(activity.getCurrentPanel());
    }
}

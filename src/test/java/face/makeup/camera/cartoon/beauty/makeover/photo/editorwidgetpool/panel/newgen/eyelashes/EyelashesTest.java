package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.eyelashes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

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
     * The menu's EYE_LASHES item opens the panel over the photo; the unit picks its SKU (the builtin
     * one, as the server offers no lash SKU), so the list shows the builtin patterns after the
     * "no lashes" entry; a tap on that entry selects it.
     */
    @Test
    public void menuOpensPanelWithPatternList() throws Exception {
        EyelashesFragment panel = PanelOpener.open(BeautyMode.EYE_LASHES, EyelashesFragment.class);
        assertEquals(BeautyMode.EYE_LASHES, StatusManager.getInstance().getBeautyMode());
        RecyclerView grid = panel.getView().findViewById(R.id.eyelashContainer).findViewById(R.id.itemGridView);
        EyelashesPatternAdapter adapter = (EyelashesPatternAdapter) grid.getAdapter();
        assertTrue(adapter.getDataCount() >= 1);
        grid.getChildAt(0).performClick();
        PanelOpener.idle();
        assertEquals(0, adapter.getSelectedPosition());
    }
}

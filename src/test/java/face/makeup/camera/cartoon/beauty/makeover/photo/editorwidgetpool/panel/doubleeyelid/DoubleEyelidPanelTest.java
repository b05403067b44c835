/*
 * Drives the double eyelid panel in a Robolectric editor and checks where its choices land. The
 * slider test opens the editor through SliderPanelsTest helpers and feeds a drag straight to the
 * seek bar's listener. The pattern test starts a local content server, walks in from the app's
 * start through PanelOpener, taps a listed pattern and polls the shared StatusManager until the
 * current image's history step holds it.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.doubleeyelid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;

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
import org.robolectric.shadows.ShadowLooper;

/** Double eyelid (8o): opened from the editor's eye menu on a photo, its slider sets the intensity. */
@RunWith(RobolectricTestRunner.class)
public class DoubleEyelidPanelTest {
    /**
     * Runs after every test, including the slider test, which starts no server itself.
     */
    @After
    public void stopServer() {
        ContentServer.stop();
    }

    @Test
    public void eyelidSliderSetsTheIntensity() throws Exception {
        EditViewActivity activity = SliderPanelsTest.openEditor();
        Fragment panel = SliderPanelsTest.openFeature(activity, BeautyMode.DOUBLE_EYELID, ItemSubType.NONE);
        assertTrue(panel instanceof DoubleEyelidPanel);

        SeekBar seekBar = panel.getView().findViewById(R.id.unitSeekBar);
        // The listener Robolectric recorded for the bar; calling it directly replays a drag
        // without touch events.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Start, change with fromUser true, then stop, in the order a finger's drag reports them;
        // the bar's progress is set first so it already reads 80.
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(80);
        drag.onProgressChanged(seekBar, 80, true);
        drag.onStopTrackingTouch(seekBar);
        // Runs the work the drag posted to the main looper before the session is read.
        ShadowLooper.idleMainLooper();
        // A delta of 0 demands the exact value: progress 80 becomes intensity 80.
        assertEquals(80f, ((DoubleEyelidPanel) panel).getSessionData().getDoubleEyelidData().getIntensity(), 0f);
    }

    /** From the app's start, the pattern row lists the built-in patterns; a tap applies one, as the image's current history step. */
    @Test
    public void builtInPatternsAreListedAndATapAppliesOne() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        DoubleEyelidPanel panel = PanelOpener.openFromStart(BeautyMode.DOUBLE_EYELID, DoubleEyelidPanel.class);
        RecyclerView patterns = panel.getView().findViewById(R.id.theGridView);
        // PanelOpener.await is bounded and returns even if the list never fills, so the count is
        // still asserted below.
        PanelOpener.await(() -> patterns.getAdapter().getItemCount() >= 3);
        // The "none" entry, then the two built-in patterns.
        assertEquals(3, patterns.getAdapter().getItemCount());

        patterns.findViewHolderForAdapterPosition(2).itemView.performClick();
        // The session may change before the history step does, so the wait is on the step.
        PanelOpener.await(() -> "double_eyelid_defined".equals(eyelidStep()));
        assertEquals("double_eyelid_defined", panel.getSessionData().getDoubleEyelidData().getPatternId());
        assertEquals("double_eyelid_defined", eyelidStep());
    }

    /** The double eyelid pattern of the image's current history step, "" with none. */
    private static String eyelidStep() {
        DataEditCenter step = StatusManager.getInstance().getCurrentImageState().getEditInfo().getDataEditCenter();
        // An absent entry gives "" so the polling equals() check never meets a null.
        return step.getDoubleEyelid() == null ? "" : step.getDoubleEyelid().getPatternId();
    }
}

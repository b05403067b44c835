package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.slider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.widget.SeekBar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

import contentserver.ContentServer;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.MediaData;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.toggle.BlemishRemovalPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar.MakeupMenuBottomToolbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/** Retouch sliders and toggles (8p): opened from the editor menu on a photo, a drag sets the intensity, a tap the switch. */
@RunWith(RobolectricTestRunner.class)
public class SliderPanelsTest {
    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /** Opens the editor on a library photo made here; the menu's first panel is up when it returns. */
    public static EditViewActivity openEditor() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        File file = new File(Globals.getAppContext().getCacheDir(), "face.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 160, 140));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues row = new ContentValues();
        row.put("_id", 7L);
        row.put("AlbumId", 1L);
        row.put("Path", file.getPath());
        MediaData.getWritableDatabase2().insert("Image", null, row);
        StatusManager.getInstance().setCurrentImageId(7L); // as the photo picker does
        Start.splashOnce();
        EditViewActivity activity = Robolectric.buildActivity(EditViewActivity.class, new Intent()).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Opens a feature the way its menu item does and waits for its panel. */
    public static Fragment openFeature(EditViewActivity activity, BeautyMode mode, ItemSubType subType) throws Exception {
        Fragment before = activity.getCurrentPanel();
        MakeupMenuBottomToolbar menu = (MakeupMenuBottomToolbar) activity.getSupportFragmentManager().findFragmentById(R.id.editViewBottomToolbar);
        menu.enterPanelByModeAndSubType(mode.getMakeupMode(), mode, subType);
        for (int i = 0; i < 2000 && (activity.getCurrentPanel() == before || BeautifierTaskManager.getInstance().isBusy()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return activity.getCurrentPanel();
    }

    @Test
    public void skinSmoothingSliderSetsTheIntensity() throws Exception {
        EditViewActivity activity = openEditor();
        Fragment panel = openFeature(activity, BeautyMode.SKIN_SMOOTHER, ItemSubType.NONE);
        assertTrue(panel instanceof SkinSmoothenerPanel);

        drag(panel.getView().findViewById(R.id.unitSeekBar), 70);
        assertEquals(70, ((SkinSmoothenerPanel) panel).getSessionData().getSkinSmoothIntensity());

        // A toggle of the same menu: blemish removal is switched on by its button.
        Fragment toggle = openFeature(activity, BeautyMode.BLEMISH_REMOVAL, ItemSubType.NONE);
        assertTrue(toggle instanceof BlemishRemovalPanel);
        toggle.getView().findViewById(R.id.switchBtn).performClick();
        assertEquals(Boolean.TRUE, ((BlemishRemovalPanel) toggle).getSessionData().getBlemishRemoval());
    }

    /** The reshaper's two-way slider opens at its middle (no reshape), a drag sets the signed strength, and a tap on its zero label puts it back. */
    @Test
    public void reshaperSliderRunsBothWaysFromItsMiddle() throws Exception {
        EditViewActivity activity = openEditor();
        Fragment panel = openFeature(activity, BeautyMode.FACE_RESHAPER, ItemSubType.NONE);
        assertTrue(panel instanceof FaceReshaperPanel);
        SeekBar seekBar = panel.getView().findViewById(R.id.unitSeekBar);
        assertEquals(seekBar.getMax() / 2, seekBar.getProgress());

        drag(seekBar, 150);
        assertEquals(50, ((FaceReshaperPanel) panel).getSessionData().getFaceReshaperIntensity());

        panel.getView().findViewById(R.id.bidirectionalZeroText).performClick();
        idle();
        assertEquals(seekBar.getMax() / 2, seekBar.getProgress());
        assertEquals(0, ((FaceReshaperPanel) panel).getSessionData().getFaceReshaperIntensity());
    }

    /** Drags the seek bar to the progress as a person's finger does, then lets the apply run. */
    private static void drag(SeekBar seekBar, int progress) throws InterruptedException {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(progress);
        listener.onProgressChanged(seekBar, progress, true);
        listener.onStopTrackingTouch(seekBar);
        idle();
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }
}

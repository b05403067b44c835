package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivityTest;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar.MakeupMenuBottomToolbar;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Opens the editor on the test's photo, then a feature panel the way the bottom makeup menu
 * enters it (MakeupMenuBottomToolbar: the feature's group is selected and its item's click
 * handler runs); waits (bounded) until the panel is up and its resume work has run.
 */
public final class PanelOpener {
    private PanelOpener() {
    }

    public static <T extends Fragment> T open(BeautyMode mode, Class<T> panelType) throws Exception {
        EditViewActivity activity = EditViewActivityTest.openWithPhoto(EditViewActivity.class, new Intent());
        MakeupMenuBottomToolbar menu = (MakeupMenuBottomToolbar) activity.getSupportFragmentManager().findFragmentById(R.id.editViewBottomToolbar);
        // The editor enters its first room itself once the face scan is done; the feature's room is entered after that.
        await(() -> activity.getCurrentPanel() != null);
        if (!panelType.isInstance(activity.getCurrentPanel())) {
            menu.enterPanelByMode(mode == BeautyMode.UNDEFINED ? MakeupMode.LOOKS : mode.getMakeupMode(), mode);
        }
        await(() -> panelType.isInstance(activity.getCurrentPanel()) && activity.getCurrentPanel().isResumed());
        for (int i = 0; i < 20; i++) {
            idle();
        }
        return panelType.cast(activity.getCurrentPanel());
    }

    /** Idles the main looper (bounded, about 5 s) until the condition holds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle();
        }
    }

    public static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        Thread.sleep(50);
    }
}

/*
 * Shows the save-palette layout as a dialog that cannot be cancelled and uses a fast fade
 * animation. onCreate schedules a one-second timer that closes it.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.pf.common.utility.ActivityGuard;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import java.util.concurrent.TimeUnit;

import w.dialogs.BaseDialog;

/**
 * Dialog that dismisses itself one second after it is created.
 */
public class AutoDismissDialog extends BaseDialog {
    public AutoDismissDialog(Activity activity) {
        super(activity, R.layout.save_palette_dialog);

        final Window window = getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.WindowFadeInOutAnimationFast);
        }

        // With cancel disabled, back presses and outside touches do not close the dialog, so
        // within this class only the timer below dismisses it.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Globals.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed runnable can fire after the host activity has started finishing, so
                // dismiss runs only when ActivityGuard passes for that activity.
                if (ActivityGuard.of(AutoDismissDialog.this.getActivity()).pass()) {
                    dismiss();
                }
            }
        }, TimeUnit.SECONDS.toMillis(1));
    }
}

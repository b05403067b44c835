/*
 * Shows a rate-this-app dialog from a fragment activity. ensureRateDialog creates and shows the
 * dialog at most once per instance. Choosing rate opens the rating link and records a preference
 * flag only if the launch succeeds. finishIfTaskRoot decides whether the activity closes itself.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ExternalLinkLauncher;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs.AdDialogBase;

class RateActivity extends FragmentActivity {

    private AdDialogBase rateDialog;

    @Deprecated
    public boolean finishIfTaskRoot() {
        // Both deprecated hooks return false, so the result reduces to !isTaskRoot(): a non-root
        // activity finishes and the task root stays open.
        boolean finished = isExitBlocked() || !isTaskRoot() || canExitApp();
        if (finished) {
            finish();
        }
        return finished;
    }

    @Deprecated
    public boolean canExitApp() {
        return false;
    }

    @Deprecated
    public boolean isExitBlocked() {
        return false;
    }

    public void ensureRateDialog() {
        // The cached field makes repeat calls do nothing, and it is only ever assigned, so a
        // dismissed dialog is not rebuilt.
        if (rateDialog != null) {
            return;
        }
        final Activity activity = this;
        rateDialog = createRateDialog(activity);
    }

    public static AdDialogBase createRateDialog(final Activity activity) {
        final AdDialogBase dialog = new AdDialogBase(activity);
        dialog.setListener(new AdDialogBase.Listener() {
            @Override
            public void onRate() {
                if (ExternalLinkLauncher.launchRateLink((Context) activity)) {
                    // The flag is written only when launchRateLink returns true, so a failed
                    // launch leaves it unset.
                    PreferenceHelper.putBoolean("HAS_RATE_THIS_APP", true);
                }
            }

            @Override
            public void onDismiss() {
            }
        });
        // The dialog is shown before it is returned, so callers always get one that is already
        // visible.
        dialog.show();
        return dialog;
    }
}

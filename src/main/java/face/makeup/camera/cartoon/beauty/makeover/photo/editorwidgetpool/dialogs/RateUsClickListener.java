/*
 * Handles the rate-us button. It opens the store from the dialog's activity and sends a rating
 * event whether or not the store opened. Only a successful launch marks the app as rated. The
 * dialog is then closed and ADD_Chalao is called on its meraAD.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs;

import android.view.View;

import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKRatingCardEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ExternalLinkLauncher;

final class RateUsClickListener implements View.OnClickListener {
    final RateUsDialog dialog;

    @Override
    public final void onClick(View view) {
        boolean flag = ExternalLinkLauncher.launchStore(dialog.getActivity());
        new YMKRatingCardEvent(YMKRatingCardEvent.Operation.Rate).send();
        // A failed store launch leaves the rated flag unchanged, so the prompt's rated state is
        // not recorded; the failure is only logged.
        if (flag) {
            PreferenceHelper.setHasRatedApp(true);
        } else {
            Log.e("RateUsDialog", "RateUsButton#onClick startActivity exception");
        }
        dialog.dismiss();
        ((AdDialog) (Object) dialog).meraAD.ADD_Chalao();
    }

    RateUsClickListener(RateUsDialog dialog) {
        this.dialog = dialog;
    }
}

/*
 * Handles taps on the register-benefits view of a SharePhotoDialog. If the photo is already saved,
 * it goes straight to the login flow. Otherwise it records the preview-page source and a save
 * operation, starts a save through the dialog, and passes the result to a BenefitsSaveCallback,
 * which opens the login once saving succeeds.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.dialog;

import android.view.View;

import com.pf.common.futures.FutureHelper;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKHairCamEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLiveCamEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLiveCamPreviewpage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKSaveEvent;

class BenefitsClickListener implements View.OnClickListener {
    final SharePhotoDialog dialog;

    BenefitsClickListener(SharePhotoDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View v) {
        // Ignored once the dialog's clicked flag is set, which the makeup button does before
        // opening the editor.
        if (dialog.clicked) return;
        if (dialog.saved) {
            dialog.loginForBenefits();
        } else {
            if (SharePhotoDialog.hairCamMode){
                YMKHairCamEvent.setSource(YMKHairCamEvent.Source.PREVIEW_PAGE);
            }
            else {
                YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.PREVIEW_PAGE);
            }
            (new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.SAVE)).send();
            // Stored on the dialog so dismiss() can cancel an export that is still running.
            dialog.saveFuture = dialog.startSave(YMKSaveEvent.SaveButton.SAVE);
            FutureHelper.addCallback(dialog.saveFuture, new BenefitsSaveCallback(this));
        }
    }
}

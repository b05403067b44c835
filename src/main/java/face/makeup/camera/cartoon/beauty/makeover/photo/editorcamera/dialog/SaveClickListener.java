/*
 * Handles the save button of a SharePhotoDialog. It records the preview-page source and a save
 * operation, using the hair-cam events or the live-cam events depending on the dialog's static
 * mode flag. It then starts the export through the dialog and passes the future to a
 * SaveResultCallback, which closes the dialog on success.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.dialog;

import android.view.View;

import com.pf.common.futures.FutureHelper;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKHairCamEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKHairCamPreviewpage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLiveCamEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLiveCamPreviewpage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKSaveEvent;

class SaveClickListener implements View.OnClickListener {
    final SharePhotoDialog dialog;

    SaveClickListener(SharePhotoDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View view) {
        // Does nothing after the makeup button has set the dialog's clicked flag.
        if (dialog.clicked) return;
        if (SharePhotoDialog.hairCamMode) {
            YMKHairCamEvent.setSource(YMKHairCamEvent.Source.PREVIEW_PAGE);
            (new YMKHairCamPreviewpage(YMKHairCamPreviewpage.Operation.SAVE)).send();
        } else {
            YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.PREVIEW_PAGE);
            (new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.SAVE)).send();
        }
        // Stored on the dialog so dismiss() can cancel an export that is still running.
        dialog.saveFuture = dialog.startSave(YMKSaveEvent.SaveButton.SAVE);
        FutureHelper.addCallback(dialog.saveFuture, new SaveResultCallback(this));
    }
}

/*
 * Finishes the benefits flow that BenefitsClickListener starts. A successful save marks the dialog
 * as saved, so a later tap skips saving, and then opens the login flow. A failure shows a
 * low-space warning only for disk-full or file-not-found codec errors, then tells the dialog's
 * result listener it was dismissed.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.dialog;

import android.content.DialogInterface;

import com.cyberlink.youcammakeup.jniproxy.UIImageCodecErrorCode;
import com.pf.common.futures.FileDownloadCallback;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.masteraccess.Exporter;

import w.dialogs.AlertDialog;

class BenefitsSaveCallback extends FileDownloadCallback<Exporter.ExportResult> {
    final BenefitsClickListener listener;

    BenefitsSaveCallback(BenefitsClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(Exporter.ExportResult result) {
        onSaved(result);
    }

    public void onSaved(final Exporter.ExportResult result) {
        listener.dialog.saved = true;
        listener.dialog.loginForBenefits();
    }

    @Override
    public void onFailure(final Throwable t) {
        final String message = t.getMessage();
        // Codec errors are recognised by their enum name appearing in the exception message; a
        // null message skips the warning, but dismissal is still reported.
        if (message != null && (message.contains(UIImageCodecErrorCode.UIIMGCODEC_DISK_FULL.toString())
                || message.contains(UIImageCodecErrorCode.UIIMGCODEC_FILE_NOT_FOUND.toString()))) {
            showErrorDialog(R.string.save_my_look_not_enough_space_warning);
        }
        listener.dialog.resultListener.onDismiss();
    }

    /**
     * Builds an untitled alert on the dialog's activity whose single OK button does nothing beyond
     * closing it.
     */
    private void showErrorDialog(final int resId) {
        (new AlertDialog.Builder(listener.dialog.getActivity()))
                .withoutTitle()
                .setMessage(resId)
                .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }
}

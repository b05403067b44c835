/*
 * Builds a non-cancellable alert with the given message and two buttons and shows it. Callers set
 * the optional exit and close listeners through the chained setters, then call show(). The button
 * handlers read the listener fields when a button is clicked, so a listener set after show() still
 * takes effect. A null listener means the click does nothing extra.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.Nullable;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import w.dialogs.AlertDialog;

/**
 * The error shown when consultation mode cannot start: the message, an "exit" button and a
 * "close" button. It cannot be cancelled, so one of the two buttons always runs.
 */
public final class ConsultationErrorDialog {
    private final Activity activity;
    private final CharSequence message;
    /**
     * Both listeners start as null and stay null unless a setter supplies one; each click handler
     * checks for null before calling.
     */
    @Nullable private DialogInterface.OnClickListener onExit;
    @Nullable private DialogInterface.OnClickListener onClose;

    public ConsultationErrorDialog(Activity activity, CharSequence message) {
        this.activity = activity;
        this.message = message;
    }

    public ConsultationErrorDialog setOnExitListener(@Nullable DialogInterface.OnClickListener listener) {
        onExit = listener;
        return this;
    }

    public ConsultationErrorDialog setOnCloseListener(@Nullable DialogInterface.OnClickListener listener) {
        onClose = listener;
        return this;
    }

    public AlertDialog show() {
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.consultation_error_exit, this::onExitClicked)
                .setNegativeButton(R.string.dialog_Cancel, this::onCloseClicked)
                .create();
        // With cancel off, the back key and touches outside do not close the dialog, so it only
        // goes away through its buttons.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /**
     * Unlike onCloseClicked, this handler calls no dismiss of its own before passing the click to
     * the exit listener.
     */
    private void onExitClicked(DialogInterface dialog, int which) {
        if (onExit != null) {
            onExit.onClick(dialog, which);
        }
    }

    private void onCloseClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (onClose != null) {
            onClose.onClick(dialog, which);
        }
    }
}

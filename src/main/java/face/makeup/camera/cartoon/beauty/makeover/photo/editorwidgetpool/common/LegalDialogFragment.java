/*
 * Builds the About page's legal information dialog as a fragment-managed alert whose OK button
 * closes it.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

/**
 * The About page's legal information dialog, closed with its OK button.
 */
public class LegalDialogFragment extends DialogFragment {
    /**
     * Runs when the fragment's dialog is created, so the fragment must already be attached to an
     * activity.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // OK dismisses with state loss allowed, so a tap after the activity saved its state does
        // not throw.
        return new android.app.AlertDialog.Builder(this.getActivity())
                .setTitle(R.string.about_page_legal_information)
                .setMessage(R.string.about_page_legal_text)
                .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> this.dismissAllowingStateLoss())
                .create();
    }
}

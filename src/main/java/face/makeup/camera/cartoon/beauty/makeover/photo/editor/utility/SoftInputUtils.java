package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

/**
 * Shows a one-line text editor in a dialog with the soft keyboard up, and hands the typed text to
 * a callback.
 */
public class SoftInputUtils {

    /** Receives the text the user confirmed in the editor. */
    public interface Callback {
        void onValueChanged(Object value);
    }

    /** Opens the editor with the given text; OK hands the trimmed text to the callback. */
    public static void showEditor(final Activity activity, String text, final Callback callback) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(text);
        input.setSelection(input.getText().length());
        new android.app.AlertDialog.Builder(activity)
                .setView(input)
                .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> {
                    hide(input);
                    if (callback != null) {
                        callback.onValueChanged(input.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.dialog_Cancel, (dialog, which) -> hide(input))
                .show();
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private static void hide(EditText input) {
        InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }
}

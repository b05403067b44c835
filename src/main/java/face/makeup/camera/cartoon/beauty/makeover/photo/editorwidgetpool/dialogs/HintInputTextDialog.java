/*
 * Shows a full-window dialog with a hint label, an editable text field and two buttons, configured
 * through setters before it is shown. onActivityCreated reads those fields to fill the inflated
 * layout and wire the clicks. Positive, negative and background clicks each pass the field's
 * current text to the optional listener, which returns false to keep the dialog open; with no
 * listener every such click dismisses. The text is copied into inputText on pause and written
 * back, fully selected, on resume, so it is kept while the fragment is paused.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pf.common.checks.ViewHelper;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.WindowUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseDialogFragment;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

public class HintInputTextDialog extends BaseDialogFragment
{
    /**
     * Resource id for the hint label, read once in onActivityCreated, so it must be set before the
     * dialog is shown.
     */
    private int hintResId = 0;

    /**
     * Text placed in the field at each resume and refreshed from the field at each pause;
     * setInputText stores null as an empty string.
     */
    private String inputText = null;

    /**
     * Values of zero or below leave the field without a length filter.
     */
    private int maxLength = 0;

    private int positiveTextResId = 0;

    private int negativeTextResId = 0;

    /**
     * Assigned in onActivityCreated; onResume, onPause and the click handlers all dereference it,
     * so they depend on that step having run.
     */
    private EditText inputEditText = null;

    /**
     * Optional; while null, every button and background click simply dismisses.
     */
    private HintInputListener listener = null;

    /**
     * requestFeature is called here, before any content is set, because a window feature can no
     * longer be requested once the decor exists. The transparent background lets the inflated
     * layout supply all visible drawing.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final Dialog rt = super.onCreateDialog(savedInstanceState);
        Window dialogWindow = ViewHelper.requireNonNull(rt.getWindow());
        dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);

        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);

        return rt;
    }

    /**
     * Chooses the fullscreen style when the host activity's window is fullscreen, so the dialog
     * does not bring back a hidden status bar; nothing is set when ActivityUtils.isAlive returns
     * false.
     */
    @Override
    protected void applyWindowStyle()
    {
        if (ActivityUtils.isAlive(getActivity()))
        {
            int style = WindowUtils.isFullScreen(getActivity().getWindow()) ?
                    R.style.FullScreenHintInputTextDialog : R.style.NonFullScreenWindow;
            setStyle(STYLE_NO_FRAME, style);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.hint_input_text_dialog, container);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();
        Window w = ViewHelper.requireNonNull(dialog.getWindow());
        // Hides the status bar while the dialog is shown.
        w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        View mainView = ViewHelper.requireNonNull(getView());

        ((TextView)mainView.findViewById(R.id.hintTextView)).setText(hintResId);

        inputEditText = (EditText)mainView.findViewById(R.id.inputEditText);
        // Replaces any filters already on the field. For example, maxLength 20 limits what can be
        // typed or pasted to 20 characters.
        if (maxLength > 0) {
            inputEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
        }

        TextView buttonTextView1 = (TextView)mainView.findViewById(R.id.dialogButtonText1);
        buttonTextView1.setText(positiveTextResId);
        buttonTextView1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A false return keeps the dialog open, so a listener can reject the text without
                // it closing.
                if (listener != null) {
                    if (!listener.onPositiveClick(v, inputEditText.getText().toString()))
                        return;
                }

                dismiss();
            }
        });

        TextView buttonTextView2 = (TextView)mainView.findViewById(R.id.dialogButtonText2);
        buttonTextView2.setText(negativeTextResId);
        buttonTextView2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null) {
                    if (!listener.onNegativeClick(v, inputEditText.getText().toString()))
                        return;
                }

                dismiss();
            }
        });

        // The body consumes every touch, so taps inside it never reach mainView's click listener
        // below and are not treated as background clicks.
        View dialogBody = mainView.findViewById(R.id.dialogBody);
        dialogBody.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });

        // Only taps that land outside the dialog body reach this listener.
        mainView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null) {
                    if (!listener.onBackgroundClick(v, inputEditText.getText().toString()))
                        return;
                }

                dismiss();
            }
        });
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Window dialogWindow = getDialog().getWindow();

        if (dialogWindow != null)
        {
            // Matching the parent in both directions makes mainView cover the screen, so taps
            // anywhere outside the body count as background clicks.
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.CENTER;

            dialogWindow.setAttributes(lp);

            // Forces the soft keyboard open when the dialog gets focus and stops the window from
            // resizing or panning for it.
            int flags3 = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
            dialogWindow.setSoftInputMode(flags3);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        inputEditText.setText(inputText);
        // Selecting everything lets the first keystroke replace the restored text.
        inputEditText.selectAll();
    }

    @Override
    public void onPause()
    {
        // Saved before super.onPause so the latest edits are what onResume restores.
        inputText = inputEditText.getText().toString();

        super.onPause();
    }

    public void setHintResId(int resId)
    {
        hintResId = resId;
    }

    public void setInputText(String text)
    {
        inputText = (text == null ? "" : text);
    }

    public void setMaxLength(int maxLength)
    {
        this.maxLength = maxLength;
    }

    public void setPositiveTextResId(int resId)
    {
        positiveTextResId = resId;
    }

    public void setNegativeTextResId(int resId)
    {
        negativeTextResId = resId;
    }

    public void setListener(HintInputListener listener)
    {
        this.listener = listener;
    }

    /**
     * Each callback receives the clicked view and the field's current text, and returns true to
     * let the dialog dismiss or false to keep it open.
     */
    public interface HintInputListener
    {
        boolean onPositiveClick(View view, String text);

        boolean onNegativeClick(View view, String text);

        boolean onBackgroundClick(View view, String text);
    }
}

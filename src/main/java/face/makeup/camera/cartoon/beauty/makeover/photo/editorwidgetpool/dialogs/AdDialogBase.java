/*
 * Builds its layout once, in onCreate, from the fields set beforehand, so the message and any
 * replacement click listeners must be set before the dialog is first shown. Default button
 * handlers dismiss first and then notify the Listener and then the ButtonListener, both optional.
 * A listener given to setClickListeners replaces the default handler for that button, so neither
 * listener hears that button and it does not dismiss the dialog unless the replacement does.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

/**
 * A two-button prompt (a message, a "later" button and an action button) that the ad layer and the
 * rating prompt show; its message is the rating prompt's unless set. The first button reports onDismiss/onFirstAction, the second onRate/
 * onSecondAction; either closes the dialog.
 */
public class AdDialogBase extends Dialog {
    private final Activity activity;
    private Listener listener;
    private ButtonListener buttonListener;
    /**
     * Read only in onCreate, so setMessage after the dialog was created does not change the text
     * already shown.
     */
    private CharSequence message;
    /**
     * Null means the button uses its default handler (onFirstButton or onSecondButton).
     */
    private View.OnClickListener firstClick;
    private View.OnClickListener secondClick;

    public AdDialogBase(Activity activity) {
        super(activity);
        this.activity = activity;
        this.message = activity.getString(R.string.rate_us_prompt);
    }

    public final Activity getActivity() {
        return this.activity;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setButtonListener(ButtonListener listener) {
        this.buttonListener = listener;
    }

    public void setMessage(CharSequence message) {
        this.message = message;
    }

    /**
     * Replaces what the two buttons do (each still gets the view that was tapped).
     */
    protected final void setClickListeners(View.OnClickListener first, View.OnClickListener second) {
        this.firstClick = first;
        this.secondClick = second;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels, truncating: at density 2.0 the padding is 32 px, at 1.5 it is
        // 24 px.
        int padding = (int) (16 * this.getContext().getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);

        TextView text = new TextView(this.getContext());
        text.setText(this.message);
        text.setGravity(Gravity.CENTER);
        root.addView(text);

        LinearLayout buttons = new LinearLayout(this.getContext());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        Button first = new Button(this.getContext());
        first.setText(R.string.dialog_Later);
        // A replacement listener takes the place of onFirstButton entirely, so the dismiss and
        // listener calls below are skipped for this button.
        first.setOnClickListener(this.firstClick != null ? this.firstClick : v -> this.onFirstButton());
        Button second = new Button(this.getContext());
        second.setText(R.string.dialog_Ok);
        second.setOnClickListener(this.secondClick != null ? this.secondClick : v -> this.onSecondButton());
        buttons.addView(first);
        buttons.addView(second);
        root.addView(buttons);

        this.setContentView(root);
    }

    /**
     * Order is dismiss, then Listener.onDismiss, then ButtonListener.onFirstAction; a null
     * listener is skipped.
     */
    private void onFirstButton() {
        this.dismiss();
        if (this.listener != null) {
            this.listener.onDismiss();
        }
        if (this.buttonListener != null) {
            this.buttonListener.onFirstAction();
        }
    }

    /**
     * Same order as the first button: dismiss, then Listener.onRate, then
     * ButtonListener.onSecondAction.
     */
    private void onSecondButton() {
        this.dismiss();
        if (this.listener != null) {
            this.listener.onRate();
        }
        if (this.buttonListener != null) {
            this.buttonListener.onSecondAction();
        }
    }

    /**
     * onDismiss is called only by the first button's default handler, not when the dialog is
     * cancelled by back or an outside tap.
     */
    public interface Listener {
        void onRate();

        void onDismiss();
    }

    public interface ButtonListener {
        void onFirstAction();

        void onSecondAction();
    }
}

package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs;

import android.app.Activity;

/**
 * "Rate us" prompt: the action button opens the store (RateUsClickListener), the other just
 * closes it (DismissClickListener).
 */
public class RateUsDialog extends AdDialog {
    /**
     * @param cancelable whether back and outside taps may close the prompt
     */
    public RateUsDialog(Activity activity, boolean cancelable) {
        super(activity);
        this.setCancelable(cancelable);
        this.setCanceledOnTouchOutside(cancelable);
        this.setClickListeners(new DismissClickListener(this), new RateUsClickListener(this));
    }
}

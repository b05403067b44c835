/*
 * Shows a toast-like message inside a title-less, transparent Dialog: create inflates the layout,
 * sets the text, an optional background colour and left alignment. showWithTimer posts the show
 * and schedules hideRunnable after durationMs. hideWithAnimation cancels that scheduled hide,
 * fades the view out over 300 ms and dismisses the dialog when the fade ends. hideRunnable is
 * non-null only between a show and the start of its hide, so a second hide request for the same
 * show does nothing. HintToastController holds one toast and hides it before showing the next.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.pf.common.utility.ResourceUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

public class HintToastDialog
{
    /**
     * Created by new Handler() on the constructing thread, so it is bound to that thread's Looper.
     * All show and hide work is posted to it and runs in posting order.
     */
    private Handler handler = null;
    private Dialog dialog = null;
    private View view= null;
    /**
     * Delay in milliseconds between the dialog showing and the automatic fade starting.
     */
    private int durationMs = 0;

    private HintToastDialog()
    {
        handler = new Handler();
    }

    /**
     * Acts both as the scheduled auto-hide and as the marker that a hide is still pending.
     */
    private Runnable hideRunnable = null;

    public void hideWithAnimation()
    {
        // Posting rather than running inline places the hide after any show posted earlier. A hide
        // requested just after showWithTimer therefore still finds hideRunnable set.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (hideRunnable != null) {
                    // Cancels the timed hide so that a touch-triggered hide is not followed by a
                    // second one.
                    handler.removeCallbacks(hideRunnable);

                    hideRunnable = null;

                    // If the dialog is no longer showing, the hide only clears the runnable and
                    // skips the fade.
                    if (dialog.isShowing()) {
                        AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
                        aa.setDuration(300L);

                        view.setAnimation(aa);
                        view.startAnimation(aa);

                        aa.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Dismissal waits for the fade to finish, so the toast stays on
                                // screen for the 300 ms animation.
                                dialog.dismiss();
                                dialog = null;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                    }
                }
            }
        });
    }

    public void showWithTimer() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dialog.show();

                hideRunnable = new Runnable() {
                    @Override
                    public void run() {
                        hideWithAnimation();
                    }
                };

                // For example, with durationMs 2000 the fade starts two seconds after show and the
                // dialog is dismissed about 2.3 seconds after show.
                handler.postDelayed(hideRunnable, durationMs);
            }
        });
    }

    /**
     * A bgColor of -1 keeps the layout's own background. Any other value is applied as a colour
     * int. The returned toast is not shown until showWithTimer is called.
     */
    public static HintToastDialog create(Activity activity, CharSequence hintText, int durationMs, boolean isHintAlignLeft,int bgColor)
    {
        final HintToastDialog hintToastDialog = new HintToastDialog();
        hintToastDialog.durationMs = durationMs;
        hintToastDialog.dialog = createDialog(activity);

        View view = LayoutInflater.from(activity).inflate(R.layout.simple_custom_toast, null);
        // A touch anywhere on the toast starts the hide, and the touch is consumed.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                hintToastDialog.hideWithAnimation();
                return true;
            }
        });

        if (bgColor != -1)
            view.findViewById(R.id.dialog_background).setBackgroundColor(bgColor);

        TextView hintTextView = (TextView)view.findViewById(R.id.hintTextView);
        hintTextView.setText(hintText);
        if (isHintAlignLeft)
        {
            hintTextView.setGravity(Gravity.LEFT);
        }

        hintToastDialog.view = view;

        hintToastDialog.dialog.setContentView(view);

        return hintToastDialog;
    }

    private static Dialog createDialog(Activity activity)
    {
        // Matches the host activity's fullscreen state so showing the toast does not change status
        // bar visibility.
        int style = isFullScreen(activity.getWindow()) ? R.style.FullScreenWindow : R.style.NonFullScreenWindow;
        Dialog dialog = new Dialog(activity, style) {
            @Override
            public void dismiss()
            {
                super.dismiss();
            }
        };

        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            // Requested before create calls setContentView, which is the only order in which a
            // window feature can still be requested.
            dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);

            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        }

        return dialog;
    }

    /**
     * True when the FLAG_FULLSCREEN bit is set in the window's layout flags.
     */
    public static boolean isFullScreen(Window w)
    {
        int flags = w.getAttributes().flags;

        return (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) > 0;
    }

    /**
     * Keeps at most one toast referenced; each show first hides the toast it holds.
     */
    public static class HintToastController
    {
        private String pendingText = null;

        private HintToastDialog toast = null;

        private final int textResId;

        /**
         * Resolved once, when the controller is constructed, and used for every toast it creates.
         */
        private final int backgroundColor = ResourceUtils.getColor(R.color.alert_dialog_background_color_pink);

        public HintToastController()
        {
            textResId = 0;
        }

        public HintToastController(int textResId)
        {
            this.textResId = textResId;
        }

        private void dismissCurrent()
        {
            if (toast != null) {
                // The field is cleared before the hide starts, so isShowing returns false at once
                // and a repeated dismiss does nothing.
                HintToastDialog temp = toast;
                toast = null;

                temp.hideWithAnimation();
            }
        }

        public void dismiss()
        {
            dismissCurrent();
        }

        public boolean isShowing()
        {
            // Reports false as soon as dismissCurrent runs, even while the old toast is still
            // fading.
            return toast != null && toast.dialog != null && toast.dialog.isShowing();
        }

        public void showWithResId(Activity activity, int durationMs, boolean leftAlign)
        {
            // dismiss current shown toast
            dismissCurrent();

            // The string is resolved from the resource once and cached in pendingText. With the
            // no-argument constructor, textResId is 0, so pendingText stays null and the toast
            // gets null text.
            if (textResId > 0 && pendingText == null)
            {
                pendingText = activity.getResources().getString(textResId);
            }

            showWithText(activity, pendingText, durationMs, leftAlign);
        }

        public void showWithText(Activity activity, String text, int durationMs, boolean leftAlign)
        {
            // dismiss current shown toast
            dismissCurrent();

            // Each call builds a new dialog with the controller's pink background and shows it
            // with its own timer.
            toast = HintToastDialog.create(activity, text, durationMs, leftAlign,backgroundColor);
            toast.showWithTimer();
        }
    }
}

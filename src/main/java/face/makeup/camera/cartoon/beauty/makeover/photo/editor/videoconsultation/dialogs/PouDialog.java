/*
 * Shows a non-cancelable gift dialog whose amount, image, title and description come from a gift
 * detail, and claims that gift over the network when confirm is tapped. Builder copies the gift
 * fields and a fixed layout, the constructor copies them into final fields, and onCreate fills the
 * views and binds confirm. Confirming closes the dialog first, and then the claim callback decides
 * what follows. Depending on showAlert, success shows a two-second alert before onDismiss or runs
 * onDismiss at once; an error is logged and onDismiss runs.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkUser;
import com.pf.common.AppContext;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ActivityGuard;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility;

import java.util.concurrent.TimeUnit;

import w.PfImageView;
import w.dialogs.AlertDialog;
import w.dialogs.BaseDialog;

public class PouDialog extends BaseDialog {

    /**
     * Shown as plain digits in the dialog and placed into the alert message after a successful
     * claim.
     */
    private final long amount;
    private final String imageUrl;
    private final String description;
    private final String title;
    private final Activity activity;
    /**
     * Taken from the detail's own id, not the inner gift object's, and sent with the access token
     * to the claim call.
     */
    private final long giftId;
    private final Runnable onDismiss;
    private final boolean showAlert;
    /**
     * Assigned in initViews, so bindConfirmButton must run after the view lookups.
     */
    private TextView btnConfirm;

    private final String tag = "POUDialog";

    private PouDialog(Builder builder) {
        super(builder.activity, builder.layoutRes, 0);
        this.activity = builder.activity;
        this.amount = builder.amount;
        this.imageUrl = builder.imageUrl;
        this.title = builder.title;
        this.description = builder.description;
        this.giftId = builder.giftId;
        this.onDismiss = builder.onDismiss;
        this.showAlert = builder.showAlert;
        // Neither back nor an outside tap closes the dialog, so it closes only through confirm,
        // which calls dismiss before claiming.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    private void initViews() {
        // These locals shadow the fields of the same names, so the field values are read through
        // this.
        TextView amount = findViewById(R.id.amount);
        TextView description = findViewById(R.id.description);
        TextView title = findViewById(R.id.title);
        btnConfirm = findViewById(R.id.btnWelcomeGiftConfirm);

        PfImageView imageView = findViewById(R.id.imgGift);

        // The long is shown as-is, e.g. an amount of 50 becomes the text "50".
        amount.setText(String.valueOf(this.amount));
        imageView.setImageURI(Uri.parse(imageUrl));
        description.setText(this.description);
        title.setText(this.title);
        bindConfirmButton();
    }

    private void bindConfirmButton() {
        if (AccountManager.getAccount() == null) {
            // No account yet; the confirm button stays unbound
            return;
        }

        btnConfirm.setOnClickListener(this::claimGift);
    }

    private void claimGift(View v) {
        // The dialog is closed before the request starts; the callbacks use only the activity and
        // the copied fields, not this dialog's views.
        dismiss();
        DoNetworkUser.claimGift(AccountManager.getAccessToken(), giftId)
                .addCallback(new PromisedTask.Callback<Void>() {
                    @Override
                    protected void onDone(Void result) {
                        // With showAlert false, success runs onDismiss right away. With showAlert
                        // true and the activity failing the check, onDismiss is not run.
                        if (showAlert && ActivityGuard.check(activity).pass()) {
                            // The alert has no buttons, so it closes only through the delayed
                            // dismissPrompt.
                            Dialog dialog =
                                    new AlertDialog.Builder(activity)
                                            .hideButtons()
                                            .setMessage(String.format(
                                                    activity.getResources().getString(R.string.get_pou_prompt),
                                                    String.valueOf(amount)))
                                            .show();
                            // 2 seconds converts to 2000 ms before dismissPrompt runs on the
                            // posted task.
                            AppContext.postDelayed(() -> {
                                dismissPrompt(dialog);
                            }, TimeUnit.SECONDS.toMillis(2));
                        } else if (!showAlert && onDismiss != null) {
                            activity.runOnUiThread(onDismiss);
                        }
                        VideoConsultationUtility.Logger.info(tag, "claimGift success");
                    }

                    // onDismiss runs here only when the activity passes the guard and the alert is
                    // still showing; if the alert is already gone, this path does not run
                    // onDismiss.
                    private void dismissPrompt(Dialog dialog) {
                        if (ActivityGuard.check(activity).pass()) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                                activity.runOnUiThread(onDismiss);
                            }
                        }
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError e) {
                        VideoConsultationUtility.Logger.error(tag, "claimGift fail, task error: " + e);
                        // On failure onDismiss runs whatever showAlert is, so callers get the same
                        // signal as a non-alert success.
                        activity.runOnUiThread(onDismiss);
                    }
                });
    }

    public static class Builder {

        private final Activity activity;
        private final int layoutRes;
        private final long amount;
        private final String imageUrl;
        private final String description;
        private final String title;
        private final long giftId;
        /**
         * Defaults to false when setShowAlert is never called, which selects the direct onDismiss
         * path on success.
         */
        private boolean showAlert;
        private Runnable onDismiss;

        /**
         * All display values are read from the detail's gift object once, at construction; later
         * changes to the detail are not seen by the dialog.
         */
        public Builder(Activity activity, DoNetworkUser.GiftDetail bo) {
            this.activity = activity;
            this.layoutRes = R.layout.dialog_one_to_one_pou;
            this.amount = bo.getGift().getAmount();
            this.imageUrl = bo.getGift().getImageUrl();
            this.title = bo.getGift().getTitle();
            this.description = bo.getGift().getDescription();
            this.giftId = bo.getId();
        }

        public Builder setOnDismiss(Runnable onDismiss) {
            this.onDismiss = onDismiss;
            return this;
        }

        public Builder setShowAlert(boolean showAlert) {
            this.showAlert = showAlert;
            return this;
        }

        public PouDialog build() {
            return new PouDialog(this);
        }

        /**
         * Builds and shows in one step and returns the dialog so the caller can keep a reference.
         */
        public PouDialog show() {
            final PouDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}

/*
 * Builds a full-screen dialog for a ringing call in code rather than from a layout, and hands it
 * back behind the PhoneCallPanel interface. The Builder records the panel's kind and its click
 * handlers. The private constructor turns these into a vertical column of a name line, a status
 * line and buttons, hiding any button whose handler is null. show() returns NONE when the activity
 * cannot host a dialog, so callers can always call setStatus, stopRinging and dismiss on the
 * result without null checks.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyberlink.clrtc.rtc.RTCAudioManager;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility;

/**
 * Full-screen panel over the call screen while a call rings: the other side's name, a status
 * line and the buttons of the panel's kind (callee: answer and hang up; caller: hang up; all
 * advisors busy: call another advisor, remind me, live chat, hang up).
 */
public final class PhoneCallPanelDialog implements PhoneCallPanel {
    /** The panel that stands for "no panel shown". */
    public static final PhoneCallPanel NONE = new PhoneCallPanel() {
        @Override
        public void setStatus(String status) {
        }

        @Override
        public void stopRinging() {
        }

        @Override
        public void dismiss() {
        }
    };

    /**
     * Set by whichever of callee(), caller() or busy() was called last on the Builder; it is
     * CALLER when none of them was called.
     */
    private enum Kind { CALLEE, CALLER, BUSY }

    private final Dialog dialog;
    private final TextView statusView;
    private final View answerButton;
    private final RTCAudioManager audioManager;

    private PhoneCallPanelDialog(Builder builder) {
        final Activity activity = builder.activity;
        audioManager = builder.audioManager;
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back cannot close the panel; it closes only through its buttons' handlers or dismiss().
        dialog.setCancelable(false);

        final LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        // The brand's color fills the background when a brand was passed to caller() or busy();
        // otherwise the background is black.
        root.setBackgroundColor(builder.pocBrand != null ? builder.pocBrand.getColor() : Color.BLACK);

        final TextView nameView = text(activity, builder.name, 24);
        root.addView(nameView);
        // A busy panel starts with the error text as its status. The other kinds start blank until
        // setStatus is called.
        statusView = text(activity, builder.kind == Kind.BUSY ? activity.getString(R.string.more_error) : "", 14);
        root.addView(statusView);

        // Only the callee gets an answer button, and its reference is kept so that stopRinging can
        // hide it later.
        answerButton = builder.kind == Kind.CALLEE ? button(activity, android.R.string.ok, builder.onAnswer, root) : null;
        if (builder.kind == Kind.BUSY) {
            // The button for onCallOther is added only when busy() was given firstListAvailable.
            if (builder.firstListAvailable) {
                button(activity, R.string.dialog_Ok, builder.onCallOther, root);
            }
            button(activity, R.string.remind_me_when_service_hours_begin, builder.onRemind, root);
            button(activity, R.string.el_live_chat_title, builder.onLiveChat, root);
        }
        // Every kind gets a hang-up button, added last so it sits at the bottom of the column.
        button(activity, R.string.hang_up, builder.onHangUp, root);

        dialog.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Null text becomes an empty string, so setText never receives null.
     */
    private static TextView text(Activity activity, CharSequence text, int sizeSp) {
        final TextView view = new TextView(activity);
        view.setText(text == null ? "" : text);
        view.setTextSize(sizeSp);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private static View button(Activity activity, int textRes, View.OnClickListener listener, ViewGroup parent) {
        final Button button = new Button(activity);
        button.setText(textRes);
        button.setOnClickListener(listener);
        // A null listener still adds the button but leaves it GONE, so a panel shows only the
        // actions its caller wired up.
        button.setVisibility(listener != null ? View.VISIBLE : View.GONE);
        parent.addView(button);
        return button;
    }

    @Override
    public void setStatus(String status) {
        statusView.setText(status == null ? "" : status);
    }

    @Override
    public void stopRinging() {
        // Caller and busy panels have no answer button, so for them this does nothing.
        if (answerButton != null) {
            answerButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void dismiss() {
        // The guard makes dismissing an already closed panel a no-op.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public RTCAudioManager getAudioManager() {
        return audioManager;
    }

    public static final class Builder {
        private final Activity activity;
        /**
         * A Builder on which none of callee(), caller() or busy() is called builds a caller panel.
         */
        private Kind kind = Kind.CALLER;
        /**
         * Only caller() sets this. show() uses it to put the error status on a panel whose name is
         * known.
         */
        private boolean allBusy;
        private boolean invited;
        private boolean firstListAvailable;
        private VideoConsultationUtility.POCBrand pocBrand;
        private RTCAudioManager audioManager;
        private String name;
        private String avatar;
        private View.OnClickListener onHangUp;
        private View.OnClickListener onAnswer;
        private View.OnClickListener onCallOther;
        private View.OnClickListener onRemind;
        private View.OnClickListener onLiveChat;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /** Someone calls this device. */
        public Builder callee() {
            kind = Kind.CALLEE;
            return this;
        }

        /** This device calls; allBusy once no advisor is free. */
        public Builder caller(boolean allBusy, boolean invited, VideoConsultationUtility.POCBrand pocBrand) {
            kind = Kind.CALLER;
            this.allBusy = allBusy;
            this.invited = invited;
            this.pocBrand = pocBrand;
            return this;
        }

        /** No advisor answered; firstListAvailable offers calling another one. */
        public Builder busy(boolean invited, boolean firstListAvailable, VideoConsultationUtility.POCBrand pocBrand) {
            kind = Kind.BUSY;
            this.invited = invited;
            this.firstListAvailable = firstListAvailable;
            this.pocBrand = pocBrand;
            return this;
        }

        public Builder audioManager(RTCAudioManager audioManager) {
            this.audioManager = audioManager;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder avatar(String avatar) {
            this.avatar = avatar;
            return this;
        }

        public Builder onHangUp(View.OnClickListener listener) {
            this.onHangUp = listener;
            return this;
        }

        public Builder onAnswer(View.OnClickListener listener) {
            this.onAnswer = listener;
            return this;
        }

        public Builder onCallOther(View.OnClickListener listener) {
            this.onCallOther = listener;
            return this;
        }

        public Builder onRemind(View.OnClickListener listener) {
            this.onRemind = listener;
            return this;
        }

        public Builder onLiveChat(View.OnClickListener listener) {
            this.onLiveChat = listener;
            return this;
        }

        public PhoneCallPanel show() {
            // No panel is built for a missing or finishing activity. NONE is returned, so the
            // caller's later calls do nothing.
            if (activity == null || activity.isFinishing()) {
                return NONE;
            }
            final PhoneCallPanelDialog panel = new PhoneCallPanelDialog(this);
            // With allBusy set and a non-empty name, the status shows the error text before the
            // dialog appears; an empty name leaves the status blank.
            if (allBusy && !TextUtils.isEmpty(name)) {
                panel.setStatus(activity.getString(R.string.more_error));
            }
            // The panel's own dialog is shown only after its status is set, and the panel is
            // returned for later updates.
            panel.dialog.show();
            return panel;
        }
    }
}

/*
 * Collects the facts of an ended consultation call on a Builder and shows them as one message in a
 * titleless alert with a single OK button. message() stacks brand, name and the formatted duration
 * line by line, and adds cost and remaining credit only for a paid customer call. show() either
 * displays the alert or, when the activity can no longer host it, goes straight to onClose. Either
 * way, onClose is where the caller carries on after the summary.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.dialogs;

import android.app.Activity;
import android.text.TextUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility;

import w.dialogs.AlertDialog;

/**
 * The summary shown when a consultation call ends: who was called, for how long, what it cost
 * and the credit left. Closing it hands on to onClose.
 */
public final class CallEndDialog {
    private CallEndDialog() {
    }

    /**
     * Each setter stores one value and returns the same Builder, so calls chain. Values never set
     * keep their Java defaults (false, 0, null).
     */
    public static final class Builder {
        private final Activity activity;
        /**
         * A guest's summary never shows cost or credit.
         */
        private boolean guest;
        private Runnable onClose;
        private int clientType;
        private String callId;
        private String baId;
        private long accountId;
        private String accessToken;
        private boolean freeMode;
        private String avatar;
        private String name;
        private long creditBefore;
        private long cost;
        /**
         * Handed to VideoConsultationUtility.formatDuration as is, so it must be given in
         * milliseconds.
         */
        private long durationMillis;
        private String brandName;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder isGuest(boolean guest) {
            this.guest = guest;
            return this;
        }

        public Builder onClose(Runnable onClose) {
            this.onClose = onClose;
            return this;
        }

        /** 10001 on the advisor's side, 10002 on the customer's. */
        public Builder clientType(int clientType) {
            this.clientType = clientType;
            return this;
        }

        public Builder callId(String callId) {
            this.callId = callId;
            return this;
        }

        public Builder baId(String baId) {
            this.baId = baId;
            return this;
        }

        public Builder accountId(long accountId) {
            this.accountId = accountId;
            return this;
        }

        public Builder accessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        /** A free call shows no cost. */
        public Builder freeMode(boolean freeMode) {
            this.freeMode = freeMode;
            return this;
        }

        public Builder avatar(String avatar) {
            this.avatar = avatar;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /** The credit before the call and the call's cost; the credit left is their difference. */
        public Builder credits(long creditBefore, long cost) {
            this.creditBefore = creditBefore;
            this.cost = cost;
            return this;
        }

        public Builder duration(long durationMillis) {
            this.durationMillis = durationMillis;
            return this;
        }

        public Builder brandName(String brandName) {
            this.brandName = brandName;
            return this;
        }

        /**
         * Builds the text without touching the Activity. A null or empty brand or name drops its
         * line rather than printing a blank one.
         */
        String message() {
            final StringBuilder text = new StringBuilder();
            if (!TextUtils.isEmpty(brandName)) {
                text.append(brandName).append('\n');
            }
            if (!TextUtils.isEmpty(name)) {
                text.append(name).append('\n');
            }
            text.append(VideoConsultationUtility.formatDuration(durationMillis));
            // Guests and advisors pay nothing; a customer's paid call shows its cost and the rest.
            if (!freeMode && !guest && clientType != 10001) {
                // The cost is shown negated and the credit left is clamped at zero: creditBefore
                // 100 with cost 30 gives "-30 (70)", and creditBefore 20 with cost 50 gives "-50
                // (0)".
                text.append('\n').append(-cost).append(" (").append(Math.max(0L, creditBefore - cost)).append(')');
            }
            return text.toString();
        }

        public AlertDialog show() {
            // With no live activity there is nothing to show the dialog on, so onClose runs at
            // once and null is returned; callers must handle a null dialog.
            if (activity == null || activity.isFinishing()) {
                if (onClose != null) {
                    onClose.run();
                }
                return null;
            }
            // The OK button has no listener of its own and only closes the dialog; the dismiss
            // handler below then runs onClose.
            return new AlertDialog.Builder(activity)
                    .hideTitle()
                    .setMessage(message())
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_Ok, null)
                    .onDismiss(dialog -> {
                        if (onClose != null) {
                            onClose.run();
                        }
                    })
                    .show();
        }
    }
}

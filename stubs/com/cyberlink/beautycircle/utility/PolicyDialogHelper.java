// Stand-in for the community module's terms and privacy prompt: asks once, remembers the answer in preferences.
package com.cyberlink.beautycircle.utility;

import android.app.Activity;
import android.app.AlertDialog;

import com.cyberlink.beautycircle.BcPreferences;

public final class PolicyDialogHelper {
    private static final String PREF_ACCEPTED = "POLICY_ACCEPTED";
    private static AlertDialog showing;

    private PolicyDialogHelper() {
    }

    public static boolean isShowing() {
        return showing != null && showing.isShowing();
    }

    /** Shows the prompt unless it was accepted before; runs onAccept (at once if accepted before) or onDecline. */
    public static void showIfNeeded(Activity activity, Runnable onAccept, Runnable onDecline) {
        if (BcPreferences.getInstance().getBoolean(PREF_ACCEPTED, false)) {
            onAccept.run();
            return;
        }
        if (isShowing()) {
            return;
        }
        showing = new AlertDialog.Builder(activity)
                .setMessage("By continuing you accept the terms of service and the privacy policy.")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    BcPreferences.getInstance().putBoolean(PREF_ACCEPTED, true);
                    showing = null;
                    onAccept.run();
                })
                .setNegativeButton(android.R.string.cancel, (d, w) -> {
                    showing = null;
                    onDecline.run();
                })
                .create();
        showing.show();
    }
}

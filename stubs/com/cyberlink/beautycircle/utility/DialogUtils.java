// Stand-in for the community module's dialog helpers.
package com.cyberlink.beautycircle.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

public final class DialogUtils {
    private DialogUtils() {
    }

    /** Shows a prepared toast view for two seconds. */
    public static void showCustomToast(final TextView toastView) {
        if (toastView == null) {
            return;
        }
        toastView.setVisibility(View.VISIBLE);
        toastView.postDelayed(() -> toastView.setVisibility(View.GONE), 2000L);
    }

    /** The sign-in page's "more options" list; every option is a sign-in service, which is not available. */
    public static void showMoreOptions(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage("Signing in is not available in this build.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}

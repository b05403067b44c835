// Stand-in for the maker's common library: restarts the app at its launcher activity with a message
// for the user.
package com.pf.common.restart;

import android.content.Context;
import android.content.Intent;

public final class RestartService {
    private static final String EXTRA_MESSAGE = "com.pf.common.restart.MESSAGE";

    private RestartService() {
    }

    public static void restartWithMessage(Context context, int messageRes) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(EXTRA_MESSAGE, context.getString(messageRes));
        context.startActivity(intent);
    }

    /** The message the app was restarted with, or null. */
    public static String getRestartMessage(Intent intent) {
        return intent == null ? null : intent.getStringExtra(EXTRA_MESSAGE);
    }
}

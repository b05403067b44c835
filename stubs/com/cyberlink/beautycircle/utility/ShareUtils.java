// Stand-in for the community module's share helpers: share intents are opened in this module's share screen.
package com.cyberlink.beautycircle.utility;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.ShareInActivity;

public final class ShareUtils {
    private ShareUtils() {
    }

    /** Whether the intent carries something shared from another app (SEND or SEND_MULTIPLE). */
    public static boolean isShareIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        String action = intent.getAction();
        return Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action);
    }

    /** Opens the shared content in the share screen; does nothing for other intents. */
    public static void processShareIntent(Activity activity, Intent intent) {
        if (isShareIntent(intent)) {
            shareToBeautyCircle(activity, intent);
        }
    }

    /** Opens the share screen with the text and first image of a SEND intent. */
    public static void shareToBeautyCircle(Activity activity, Intent intent) {
        ShareInActivity.ShareInParam param = new ShareInActivity.ShareInParam();
        param.postType = "NORMAL";
        param.description = intent.getStringExtra(Intent.EXTRA_TEXT);
        Object stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (stream instanceof Uri) {
            param.imageUri = stream.toString();
        }
        Intents.startShareIn(activity, intent, param);
    }
}

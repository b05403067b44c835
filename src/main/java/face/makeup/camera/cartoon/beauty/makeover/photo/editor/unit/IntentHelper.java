/*
 * Accepts an intent only when it is non-null, carries extras or a data URI, and names a category,
 * either through the download category extra or a category URL.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit;

import android.content.Intent;
import android.net.Uri;

import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ActionUrlHelper;

public class IntentHelper {

    public static boolean isValidIntent(Intent intent, String tag) {

        // An intent whose only content is a non-category data URI passes here but fails the next
        // check.
        if (intent == null || (intent.getExtras() == null && intent.getData() == null)) {
            Log.debug(tag, "[onNewIntent] intent is null or intent extras is null, not valid");
            return false;
        }

        if (!intent.hasExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID") && !hasCategoryUrl(intent)) {
            Log.debug(tag, "[onNewIntent] intent didn't contain CategoryID");
            return false;
        }
        return true;
    }

    private static boolean hasCategoryUrl(Intent intent) {
        Uri uri = intent.getData();
        return uri != null && ActionUrlHelper.isCategoryUrl(uri.toString());
    }
}

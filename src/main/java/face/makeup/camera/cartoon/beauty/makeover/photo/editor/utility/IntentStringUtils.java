/*
 * Reads a string extra with a fallback, returning the default when the bundle or the activity's
 * intent is null.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.app.Activity;
import android.os.Bundle;

public class IntentStringUtils {

    public static String getBundleString(Bundle bundle, String key, String defaultValue) {
        if (bundle != null) {
            return bundle.getString(key, defaultValue);
        }
        return defaultValue;
    }

    public static String getActivityString(Activity activity, String key, String defaultValue) {

        if (activity.getIntent() != null) {
            // getExtras is null when the intent has no extras; getBundleString then returns the
            // default.
            return getBundleString(activity.getIntent().getExtras(), key, defaultValue);
        }
        return defaultValue;
    }
}

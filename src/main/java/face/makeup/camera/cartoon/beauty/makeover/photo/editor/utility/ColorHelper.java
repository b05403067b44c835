/*
 * Reads a color resource through the app context, choosing between the API 23 call that takes a
 * theme and the older call.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.annotation.TargetApi;
import android.os.Build;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;

public class ColorHelper {

    @TargetApi(23)
    public static int getColorCompat(int resId) {
        // Passing null as the theme on API 23 and above resolves the color without theme
        // attributes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Globals.getAppContext().getResources().getColor(resId, null);
        } else {
            return Globals.getAppContext().getResources().getColor(resId);
        }
    }

}

/*
 * Decodes an image file into a bitmap through the shared bitmap utilities. An out-of-memory
 * failure is logged and turned into an app restart that shows a low-memory message.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pf.common.restart.RestartService;
import com.pf.common.utility.Log;
import com.pf.makeupcam.utility.BitmapUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

public class BitmapLoader {

    public static Bitmap decodeBitmap(Context context, String path) {
        // Uses BitmapUtils.DEFAULT_OPTIONS as the decode options.
        return decodeBitmap(context, path, BitmapUtils.DEFAULT_OPTIONS);
    }

    public static Bitmap decodeBitmap(Context context, String path, BitmapFactory.Options opts) {
        if (null == path) {
            return null;
        }

        Bitmap resultBmp = null;

        try {
            resultBmp = BitmapUtils.decode(context, path, opts);
        } catch (OutOfMemoryError e) {
            Log.e("BitmapUtilsWrapper", "", e);
            RestartService.restartWithMessage(Globals.getAppContext(), R.string.memory_low_cannot_apply);
        }

        return resultBmp;
    }

}

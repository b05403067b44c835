// Stand-in for the camera library's bitmap decoder; decodes with BitmapFactory.
package com.pf.makeupcam.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public final class BitmapUtils {
    public static final BitmapFactory.Options DEFAULT_OPTIONS = new BitmapFactory.Options();

    private BitmapUtils() {
    }

    /** Decodes a file path or a content/file URI string; null when it cannot be read. */
    public static Bitmap decode(Context context, String path, BitmapFactory.Options options) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("content:") || path.startsWith("file:") || path.startsWith("android.resource:")) {
            try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(path))) {
                return BitmapFactory.decodeStream(in, null, options);
            } catch (IOException | SecurityException e) {
                return null;
            }
        }
        return BitmapFactory.decodeFile(path, options);
    }
}

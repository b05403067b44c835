// Stand-in for a camera device: its frames come from a still image file (or a plain grey frame when there is none).
package com.pf.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;

public final class StillImageDevice {
    /** The file name the device reads in the app's cache folder. */
    public static final String FILE_NAME = "camera_still.jpg";

    private StillImageDevice() {
    }

    public static File defaultFile(Context context) {
        return new File(context.getCacheDir(), FILE_NAME);
    }

    /** One frame: the decoded file, or a 640x480 grey frame when the file is missing or unreadable. */
    public static Bitmap frame(File file) {
        Bitmap bitmap = file != null && file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.GRAY);
        }
        return bitmap;
    }

    /** One frame as JPEG bytes. */
    public static byte[] jpeg(File file) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame(file).compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }
}

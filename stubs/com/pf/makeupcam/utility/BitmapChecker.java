// Stand-in for the camera library's bitmap check.
package com.pf.makeupcam.utility;

import android.graphics.Bitmap;

public final class BitmapChecker {
    private BitmapChecker() {
    }

    public static boolean isValid(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0;
    }
}

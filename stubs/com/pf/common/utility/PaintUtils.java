// Stand-in for the maker's common library: paint creation.
package com.pf.common.utility;

import android.graphics.Paint;

public final class PaintUtils {
    private PaintUtils() {
    }

    public static Paint createPaint() {
        return BitmapDrawableUtils.createPaint();
    }
}

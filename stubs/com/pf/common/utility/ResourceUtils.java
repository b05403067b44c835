// Stand-in for the maker's common library: reads the application's resources.
package com.pf.common.utility;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.pf.common.AppContext;

public class ResourceUtils {
    protected ResourceUtils() {
    }

    private static Resources res() {
        return AppContext.get().getResources();
    }

    public static String getString(int id) {
        return res().getString(id);
    }

    public static String formatString(int id, Object... args) {
        return res().getString(id, args);
    }

    public static int getColor(int id) {
        return res().getColor(id, null);
    }

    public static Drawable getDrawable(int id) {
        return res().getDrawable(id, null);
    }

    /** The sum of the given dimensions, in pixels. */
    public static float getDimension(int... ids) {
        float sum = 0;
        for (int id : ids) {
            sum += res().getDimension(id);
        }
        return sum;
    }

    public static float sumDimensions(int... ids) {
        return getDimension(ids);
    }

    public static int getDimensionPixelSize(int id) {
        return res().getDimensionPixelSize(id);
    }

    public static int getDimensionPixels(int id) {
        return getDimensionPixelSize(id);
    }

    public static int getPixelSize(int id) {
        return getDimensionPixelSize(id);
    }

    public static int getScreenWidth() {
        return res().getDisplayMetrics().widthPixels;
    }
}

package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.util.DisplayMetrics;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;

/** Facts about the screen: its width and whether its shape is nearer 16:9 than 4:3. */
public final class ScreenUtils {
    /** Halfway between 4:3 and 16:9; longer screens count as 16:9. */
    private static final float RATIO_16_9_THRESHOLD = (16f / 9f + 4f / 3f) / 2f;

    private ScreenUtils() {
    }

    /** The screen width in pixels. */
    public static int getWidthInPixel() {
        return Globals.getAppContext().getResources().getDisplayMetrics().widthPixels;
    }

    /** True when the long side over the short side is nearer 16:9 than 4:3. */
    public static boolean is16to9() {
        DisplayMetrics metrics = Globals.getAppContext().getResources().getDisplayMetrics();
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        return shortSide > 0 && (float) longSide / shortSide >= RATIO_16_9_THRESHOLD;
    }
}

// Stand-in for the GPU image library's GPU quality check: a test pattern must come back unchanged.
package com.cyberlink.clgpuimage;

import android.graphics.Bitmap;
import android.graphics.Color;

public class CLCheckGPUQualityFilter extends ImageFilter {
    public enum CheckQualityType {
        BYTE_TO_FLOAT_MAPPING
    }

    private static final int SIZE = 16;

    private final CheckQualityType type;

    public CLCheckGPUQualityFilter(CheckQualityType type) {
        this.type = type;
    }

    /** A grey ramp holding every byte value once (16 x 16 pixels). */
    public static Bitmap createTestBitmap(CheckQualityType type) {
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int v = y * SIZE + x;
                bitmap.setPixel(x, y, Color.argb(255, v, v, v));
            }
        }
        return bitmap;
    }

    /** True when every byte value of the ramp came back within one step. */
    public static boolean isQualityAcceptable(Bitmap result) {
        if (result == null || result.getWidth() != SIZE || result.getHeight() != SIZE) {
            return false;
        }
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int v = y * SIZE + x;
                int c = result.getPixel(x, y);
                if (Math.abs(Color.red(c) - v) > 1 || Math.abs(Color.green(c) - v) > 1 || Math.abs(Color.blue(c) - v) > 1) {
                    return false;
                }
            }
        }
        return true;
    }
}

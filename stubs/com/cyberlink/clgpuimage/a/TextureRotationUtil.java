// Stand-in for the GPU image library's texture coordinate helper.
package com.cyberlink.clgpuimage.a;

import com.cyberlink.clgpuimage.Rotation;

public final class TextureRotationUtil {
    private static final float[] NORMAL = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    private TextureRotationUtil() {
    }

    /** Texture coordinates of a full quad, turned and flipped as asked. */
    public static float[] getRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] coords = NORMAL.clone();
        int turns = rotation == null ? 0 : rotation.ordinal();
        for (int t = 0; t < turns; t++) {
            float[] turned = new float[8];
            for (int i = 0; i < 4; i++) {
                // a quarter turn clockwise of (s, t) about the centre is (t, 1 - s)
                turned[i * 2] = coords[i * 2 + 1];
                turned[i * 2 + 1] = 1f - coords[i * 2];
            }
            coords = turned;
        }
        for (int i = 0; i < 4; i++) {
            if (flipHorizontal) {
                coords[i * 2] = 1f - coords[i * 2];
            }
            if (flipVertical) {
                coords[i * 2 + 1] = 1f - coords[i * 2 + 1];
            }
        }
        return coords;
    }
}

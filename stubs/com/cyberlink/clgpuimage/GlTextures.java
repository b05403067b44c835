// Stand-in for the GPU image library's texture loader; keeps texture images in Java memory.
package com.cyberlink.clgpuimage;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public final class GlTextures {
    /** The id of "no texture". */
    public static final int NO_TEXTURE = -1;

    private static final Map<Integer, Bitmap> textures = new HashMap<>();
    private static int nextId = 1;

    private GlTextures() {
    }

    /** Loads the bitmap into the texture (a new one when the id is NO_TEXTURE) and returns its id. */
    public static synchronized int loadTexture(Bitmap bitmap, int textureId, boolean recycle) {
        int id = textureId == NO_TEXTURE || !textures.containsKey(textureId) ? nextId++ : textureId;
        textures.put(id, bitmap.copy(Bitmap.Config.ARGB_8888, false));
        if (recycle) {
            bitmap.recycle();
        }
        return id;
    }

    /** The image of a texture, or null. */
    public static synchronized Bitmap get(int textureId) {
        return textures.get(textureId);
    }

    public static synchronized void delete(int textureId) {
        Bitmap bitmap = textures.remove(textureId);
        if (bitmap != null) {
            bitmap.recycle();
        }
    }
}

// Stand-in for an OpenGL ES call wrapper; works on the GPU image stand-in's textures.
package opengl.es.wrapper.calls;

import com.cyberlink.clgpuimage.GlTextures;

public final class Gles {
    private Gles() {
    }

    public static void glDeleteTextures(int n, int[] textures, int offset) {
        for (int i = 0; i < n; i++) {
            GlTextures.delete(textures[offset + i]);
        }
    }
}

// Stand-in for the maker's common library: the GL blend state; apply sets blending and its
// source and destination factors, remembering the previous state, and restore puts that state back.
package com.pf.common.g;

import android.opengl.GLES20;

public final class GlBlendState {
    private final boolean wasEnabled;
    private final int oldSrc;
    private final int oldDst;

    private GlBlendState(boolean wasEnabled, int oldSrc, int oldDst) {
        this.wasEnabled = wasEnabled;
        this.oldSrc = oldSrc;
        this.oldDst = oldDst;
    }

    public static GlBlendState apply(boolean enable, int srcFactor, int dstFactor) {
        int[] v = new int[1];
        boolean was = GLES20.glIsEnabled(GLES20.GL_BLEND);
        GLES20.glGetIntegerv(GLES20.GL_BLEND_SRC_RGB, v, 0);
        int src = v[0];
        GLES20.glGetIntegerv(GLES20.GL_BLEND_DST_RGB, v, 0);
        int dst = v[0];
        if (enable) {
            GLES20.glEnable(GLES20.GL_BLEND);
        } else {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        GLES20.glBlendFunc(srcFactor, dstFactor);
        return new GlBlendState(was, src, dst);
    }

    public void restore() {
        GLES20.glBlendFunc(oldSrc, oldDst);
        if (wasEnabled) {
            GLES20.glEnable(GLES20.GL_BLEND);
        } else {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }
}

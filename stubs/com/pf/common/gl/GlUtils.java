// Stand-in for the maker's common library: OpenGL error checks.
package com.pf.common.gl;

import android.opengl.GLES20;

import com.pf.common.utility.Log;

public final class GlUtils {
    private GlUtils() {
    }

    /** Logs and clears every pending GL error; returns whether there was one. */
    public static boolean checkGlError(String op) {
        boolean failed = false;
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e("GlUtils", op + ": glError 0x" + Integer.toHexString(error));
            failed = true;
        }
        return failed;
    }
}

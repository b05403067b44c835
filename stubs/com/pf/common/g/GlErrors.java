// Stand-in for the maker's common library: the GL error check; checkGlError logs pending GL errors.
package com.pf.common.g;

import com.pf.common.gl.GlUtils;

public final class GlErrors {
    private GlErrors() {
    }

    public static boolean checkGlError(String op) {
        return GlUtils.checkGlError(op);
    }
}

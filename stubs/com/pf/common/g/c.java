// Stand-in for the maker's common library: the short-named GL helper; a logs pending GL errors.
package com.pf.common.g;

import com.pf.common.gl.GlUtils;

public final class c {
    private c() {
    }

    public static boolean a(String op) {
        return GlUtils.checkGlError(op);
    }
}

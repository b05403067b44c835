// Stand-in for the maker's common library: the short-named file helper; d deletes recursively.
package com.pf.common.utility;

import java.io.File;

public final class t extends FileUtil {
    private t() {
    }

    public static boolean d(File file) {
        return delete(file);
    }
}

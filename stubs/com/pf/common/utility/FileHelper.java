// Stand-in for the maker's common library: the file helper; deleteTree deletes recursively.
package com.pf.common.utility;

import java.io.File;

public final class FileHelper extends FileUtil {
    private FileHelper() {
    }

    public static boolean deleteTree(File file) {
        return delete(file);
    }
}

// Stand-in for the maker's common library: closing and copying streams, handing on to commons-io.
package com.pf.common.io;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IO {
    private IO() {
    }

    /** Closes each non-null item, ignoring failures. */
    public static void closeQuietly(AutoCloseable... items) {
        for (AutoCloseable c : items) {
            if (c == null) {
                continue;
            }
            try {
                c.close();
            } catch (Exception ignored) {
                // quiet by design
            }
        }
    }

    /** The path with a trailing file separator (added only when missing). */
    public static String appendSeparator(String path) {
        return path.endsWith(java.io.File.separator) ? path : path + java.io.File.separator;
    }

    public static long copy(InputStream in, OutputStream out) throws IOException {
        return IOUtils.copyLarge(in, out);
    }
}

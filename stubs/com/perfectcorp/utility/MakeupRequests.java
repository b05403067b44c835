// Stand-in for the maker's feedback file helper, written from the app's call sites.
package com.perfectcorp.utility;

import java.io.File;

public final class MakeupRequests {
    private MakeupRequests() {
    }

    /** Deletes the files in the directory (not the directory itself). */
    public static void clear(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                clear(f);
            }
            //noinspection ResultOfMethodCallIgnored
            f.delete();
        }
    }
}

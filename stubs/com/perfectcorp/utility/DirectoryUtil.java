// Stand-in for the maker's directory helper, written from the app's call sites.
package com.perfectcorp.utility;

import android.content.Context;

import java.io.File;

public final class DirectoryUtil {
    private DirectoryUtil() {
    }

    /** dir and name joined with one separator. */
    public static String combine(String dir, String name) {
        if (dir == null || dir.isEmpty()) {
            return name;
        }
        if (name == null || name.isEmpty()) {
            return dir;
        }
        return new File(dir, name).getPath();
    }

    /** Makes the directory and its parents; true when it exists afterwards. */
    public static boolean makeDirectory(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /** The app's feedback working directory (in its cache). */
    public static File getDirectory(Context context) {
        File dir = new File(context.getCacheDir(), "feedback");
        makeDirectory(dir.getPath());
        return dir;
    }
}

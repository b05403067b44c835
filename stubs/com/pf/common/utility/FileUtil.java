// Stand-in for the maker's common library: file copy, move and delete, handing on to commons-io.
package com.pf.common.utility;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
    protected FileUtil() {
    }

    /** Deletes a file or a folder with its content; true if nothing is left. */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        FileUtils.deleteQuietly(file);
        return !file.exists();
    }

    public static boolean deleteFile(File file) {
        return delete(file);
    }

    public static boolean deleteRecursively(File file) {
        return delete(file);
    }

    public static boolean deleteDirectory(File dir) {
        return delete(dir);
    }

    public static void cleanDirectory(File dir) {
        try {
            if (dir.isDirectory()) {
                FileUtils.cleanDirectory(dir);
            }
        } catch (IOException e) {
            Log.w("FileUtil", "cleanDirectory " + dir, e);
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        IOUtils.copy(in, out);
    }

    /** Copies a file, or a folder's content, to the destination. */
    public static void copy(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            FileUtils.copyDirectory(src, dst);
        } else {
            FileUtils.copyFile(src, dst);
        }
    }

    public static void copyDirectory(File src, File dst) throws IOException {
        FileUtils.copyDirectory(src, dst);
    }

    public static void move(File src, File dst) throws IOException {
        delete(dst);
        if (src.isDirectory()) {
            FileUtils.moveDirectory(src, dst);
        } else {
            FileUtils.moveFile(src, dst);
        }
    }

    public static String getExtension(File file) {
        return FilenameUtils.getExtension(file.getName());
    }

    public static String getBaseName(String path) {
        return FilenameUtils.getBaseName(path);
    }

    /** The file system path of a file or media content URI, or null. */
    public static String getPath(Activity activity, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                return index >= 0 ? cursor.getString(index) : null;
            }
        } catch (RuntimeException e) {
            Log.w("FileUtil", "getPath " + uri, e);
        }
        return null;
    }
}

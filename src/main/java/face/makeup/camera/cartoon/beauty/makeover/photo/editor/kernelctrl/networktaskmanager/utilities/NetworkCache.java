/*
 * Deletes everything inside the app's cache folder, depth first, and keeps the folder itself.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities;


import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;

import java.io.File;

/** The cache of server responses on disk (the app's cache folder). */
public final class NetworkCache {
    private NetworkCache() {
    }

    /** Deletes every cached response. */
    public static void clearAll() {
        // listFiles gives null when the folder is missing or can't be read, and then nothing is
        // deleted.
        File[] files = new File(Globals.getCacheFolderPath()).listFiles();
        if (files != null) {
            for (File file : files) {
                deleteRecursively(file);
            }
        }
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // Children go first because File.delete fails on a non-empty folder. Its result is
        // ignored, so a file that can't be deleted just stays.
        file.delete();
    }
}

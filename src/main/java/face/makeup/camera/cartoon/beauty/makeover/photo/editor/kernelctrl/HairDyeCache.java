/*
 * Keeps hair dye mask and thumbnail files in two folders under the app cache folder, alongside two
 * in-memory path lists. createMaskPath writes an engine image to a new randomly named file,
 * resetMaskCache then makes that path the only mask entry, and getFirstMaskPath reads it back.
 * Layer thumbnails are saved and found by layer id plus mode, and colour thumbnails by code plus
 * variant, always by checking the disk. popLastChange deletes the files behind the recorded
 * thumbnail paths, keeping the newest when closing, and resetCache deletes the mask folder and
 * empties both lists.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.cyberlink.youcammakeup.jniproxy.StringVector;
import com.cyberlink.youcammakeup.jniproxy.UIHairDyeMode;
import com.pf.common.utility.BitmapDrawableUtils;
import com.pf.common.utility.FileUtil;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.EngineImage;

import java.io.File;
import java.util.UUID;

public class HairDyeCache {

    /**
     * Only resetMaskCache adds to this list, so it holds at most one path, which is read at index
     * 0.
     */
    private static StringVector maskCache;
    /**
     * Grows through addThumbPath in call order; the last entry counts as the latest thumbnail.
     */
    private static StringVector thumbCache;
    /**
     * Both folder paths are fixed at class load from the cache folder path of that moment.
     */
    private final static String maskDir = Globals.getCacheFolderPath() + "/hairDyeMask";
    private final static String thumbDir = Globals.getCacheFolderPath() + "/hairDyeThumb";

    static {
        maskCache = new StringVector();
        thumbCache = new StringVector();
    }

    static {
        // Creates the folders at class load; methods that write or name files check again because
        // deleteAllCaches removes the mask folder.
        ensureDirectories();
    }

    /**
     * Volatile, so a value set on one thread is seen by readers on other threads.
     */
    private static volatile boolean enabled = true;

    /** Whether the hair dye result is kept (a hair dye item is applied). */
    public static void setEnabled(boolean enabled) {
        HairDyeCache.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    private static void ensureDirectories() {
        // mkdirs also makes missing parents; its false result for an existing folder is ignored.
        new File(maskDir).mkdirs();
        new File(thumbDir).mkdirs();
    }


    private static boolean isMaskCacheEmpty() {
        return maskCache.isEmpty();
    }

    private static boolean isThumbCacheEmpty() {
        return thumbCache.isEmpty();
    }

    static String getFirstMaskPath() {
        if (isMaskCacheEmpty()) {
            // An empty list yields "" rather than null.
            return "";
        }
        return maskCache.get(0);
    }

    static String getLatestThumbPath() {
        if (isThumbCacheEmpty()) {
            return "";
        }
        // Reads the final index, e.g. index 2 when three paths are stored.
        return thumbCache.get((int) (thumbCache.size() - 1));
    }

    private static String generateMaskPath() {
        return maskDir + "/" + UUID.randomUUID();
    }

    static String createMaskPath(EngineImage src) {
        if (!(new File(maskDir)).exists()) {
            ensureDirectories();
        }
        String uniqueMaskFileName = generateMaskPath();
        // The native image is written to the new path; the path is not recorded here,
        // resetMaskCache does that.
        src.getNativeImage().writeToFile(uniqueMaskFileName);
        return uniqueMaskFileName;
    }

    static void resetMaskCache(String path) {
        maskCache.clear();
        // Clearing first leaves exactly one entry, the given path.
        maskCache.add(path);
    }

    static void addThumbPath(String path) {
        // Duplicates are not filtered, and no file is written.
        thumbCache.add(path);
    }

    static void saveThumb(String layerGuid, UIHairDyeMode layerType, Bitmap thumb) {
        String filePath = getThumbPath(layerGuid, layerType);
        if (!(new File(thumbDir)).exists()) {
            ensureDirectories();
        }
        // The JPEG goes to the fixed name for this layer and mode; its path is not added to the
        // thumbnail list.
        BitmapDrawableUtils.saveToFile(thumb, Bitmap.CompressFormat.JPEG, filePath);
    }

    private static String getThumbPath(String layerGuid, UIHairDyeMode layerType) {
        // A layer "abc" gives thumbDir/abc_ followed by the mode's enum name.
        return thumbDir + "/" + layerGuid + "_" + layerType.name();
    }

    /** The thumbnail of a hair dye colour (code and variant), or "" while none was made. */
    public static String getThumbnailPath(String colorCode, String colorVariant) {
        String path = colorThumbPath(colorCode, colorVariant);
        return new File(path).exists() ? path : "";
    }

    static String colorThumbPath(String colorCode, String colorVariant) {
        if (!(new File(thumbDir)).exists()) {
            ensureDirectories();
        }
        // String.valueOf writes "null" for null parts and '#' becomes '_', so code "#A05030" with
        // variant "2" gives thumbDir/color__A05030_2.
        return thumbDir + "/color_" + String.valueOf(colorCode).replace('#', '_') + "_" + String.valueOf(colorVariant);
    }

    public static String findThumb(String layerGuid, UIHairDyeMode layerType) {
        // An empty id returns null before touching the disk; a null id would throw here.
        if (layerGuid.isEmpty()) {
            return null;
        }
        if (thumbExists(layerGuid, layerType)) {
            return getThumbPath(layerGuid, layerType);
        }
        return null;
    }

    /** The same lookup for a mode given by its number (a colour entry's hair cluster). */
    public static String findThumb(String layerGuid, int layerType) {
        // The number becomes its decimal text, so layer "abc" with 3 looks for thumbDir/abc_3.
        return findThumb(layerGuid, String.valueOf(layerType));
    }

    /** The same lookup for a mode given by its name, as the colour entries store it. */
    public static String findThumb(String layerGuid, String layerType) {
        if (layerGuid.isEmpty()) {
            return null;
        }
        // Same naming as getThumbPath, but with the given text in place of an enum name.
        String path = thumbDir + "/" + layerGuid + "_" + layerType;
        return new File(path).exists() ? path : null;
    }

    static boolean thumbExists(String layerGuid, UIHairDyeMode layerType) {
        return (new File(getThumbPath(layerGuid, layerType))).exists();
    }

    public static void popLastChange(boolean close) {
        String tailThumbPath = null;

        if(close) {
            // With an empty list this is "", and nothing is kept afterwards.
            tailThumbPath = HairDyeCache.getLatestThumbPath();
            StringVector cacheExceptLast = new StringVector();
            // Stops before the last index, so the newest file stays on disk.
            for (int i = 0; i < HairDyeCache.thumbCache.size() - 1; i++) {
                cacheExceptLast.add(HairDyeCache.thumbCache.get(i));
            }
            deleteCachedFiles(cacheExceptLast);
            cacheExceptLast.clear();
        } else {
            deleteCachedFiles(HairDyeCache.thumbCache);
        }

        HairDyeCache.thumbCache.clear();
        boolean isTailThumbPathEmpty = TextUtils.isEmpty(tailThumbPath);
        if(!isTailThumbPathEmpty && close) {
            // The latest path becomes the only entry again.
            HairDyeCache.thumbCache = new StringVector();
            HairDyeCache.thumbCache.add(tailThumbPath);
        }
    }

    public static void resetCache() {
        deleteAllCaches();
        ensureDirectories();
    }

    public static void deleteAllCaches() {
        // Only the mask folder is removed; thumbnail files stay on disk while both lists are
        // emptied.
        FileUtil.delete(new File(maskDir));
        maskCache.clear();
        thumbCache.clear();
    }

    private static void deleteCachedFiles(StringVector cache) {
        // A null list and null entries are skipped.
        if (cache != null) {
            for (int i = 0; i < cache.size(); i++) {
                if (cache.get(i) != null) {
                    FileUtil.delete(new File(cache.get(i)));
                }
            }
        }
    }
}

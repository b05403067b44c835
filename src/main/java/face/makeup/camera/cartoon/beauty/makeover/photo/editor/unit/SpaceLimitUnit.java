/*
 * Answers free-storage questions for the data directory or for the save location chosen in
 * preferences, where "SD Card" means the external card and any other value means the data
 * directory. hasSpaceForFile and getSpacePerItem both read that location through getStorageMB. The
 * first requires a 50 MB reserve there, and the second subtracts that reserve before sharing out
 * what is left.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit;

import android.os.Environment;
import android.text.TextUtils;

import com.pf.common.utility.CapacityUnit;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.masteraccess.Exporter;

import java.io.File;
import java.util.Locale;

public final class SpaceLimitUnit {

    public static long getUsableSpace(File path, CapacityUnit returnUnit) {
        return returnUnit.convert(path.getUsableSpace(), CapacityUnit.BYTES);
    }

    public static boolean hasEnoughSpace(long requiredSize, CapacityUnit capacityUnit) {
        File path = Environment.getDataDirectory();
        return getUsableSpace(path, capacityUnit) >= requiredSize;
    }

    /**
     * True only when the save location has more than 50 MB free and at least the file's size in
     * MB; an empty path counts as a zero-size file.
     */
    public static boolean hasSpaceForFile(String filepath) {
        long fileSizeMBytes = 0L;
        if (!TextUtils.isEmpty(filepath)) {
            fileSizeMBytes = CapacityUnit.MBS.convert(new File(filepath).length(), CapacityUnit.BYTES);
        }
        final String PHOTO_SAVE_PATH = "PHOTO_SAVE_PATH";
        Exporter.getInstance();
        String savePath = PreferenceHelper.getString(PHOTO_SAVE_PATH, "Local");
        return hasFreeSpace() && fileSizeMBytes <= getStorageMB(savePath);
    }

    private static boolean hasFreeSpace() {
        final String PHOTO_SAVE_PATH = "PHOTO_SAVE_PATH";
        final String path = PreferenceHelper.getString(PHOTO_SAVE_PATH, "Local");
        if (!TextUtils.isEmpty(path)) {
            Log.d("SpaceLimitUnit", "hasFreeSpaceForVideo Check Storage (" + path + ")");
        }
        long minStorageMB = 50;
        long expectedPic = 1;
        long avaibleStorage = getStorageMB(path);
        // Requires strictly more than 50 MB (50 times one expected picture); on failure the same
        // message is also shown to the user as a toast.
        boolean result = (avaibleStorage > minStorageMB * expectedPic);
        final String message = String.format(Locale.US, "hasFreeSpaceForVideo Storage (%s): Request: %,dMB, Available: %,dMB, result: %s", path, minStorageMB, avaibleStorage, result ? "PASS" : "FAIL");
        Log.d("SpaceLimitUnit", message);
        if (!result) {
            ToastUtils.show(message);
        }
        return result;
    }

    /**
     * Any failure, or an SD Card setting with no external card path, yields 0 MB, which makes
     * hasFreeSpace fail.
     */
    private static long getStorageMB(String path) {
        try {
            switch (path) {
                case "SD Card":
                    String extSDCardPath = Exporter.getExtSdCardPath();
                    if (TextUtils.isEmpty(extSDCardPath))
                        return 0L;
                    File fileExtSDCardPath = new File(extSDCardPath);
                    return getUsableSpace(fileExtSDCardPath, CapacityUnit.MBS);
                default:
                    return getUsableSpace(Environment.getDataDirectory(), CapacityUnit.MBS);
            }
        } catch (Throwable ex) {
            Log.e("SpaceLimitUnit", "getStorageMB", ex);
        }
        return 0;
    }

    private static long getSpareCapacityMB() {
        long minStorageMB = 50;

        String path = PreferenceHelper.getString("PHOTO_SAVE_PATH", "Local");

        if (!TextUtils.isEmpty(path)) {
            Log.d("SpaceLimitUnit", "hasFreeSpaceForVideo Check Storage (" + path + ")");
        }

        // Keeps the 50 MB reserve out and halves what is left: 250 MB free gives (250 - 50) / 2 =
        // 100 MB, and under 50 MB free the result is negative.
        long avaibleStorage = getStorageMB(path) - minStorageMB;

        return avaibleStorage / 2;
    }

    /**
     * Divides the spare capacity, in bytes, evenly over byteSize + fixSize items: 100 MB spare
     * over 3 + 1 = 4 items gives a quarter of 100 MB in bytes each. A non-positive total returns 0
     * without reading storage.
     */
    public static long getSpacePerItem(int byteSize, int fixSize) {
        int count = byteSize + fixSize;

        if (count > 0) {
            long spareCapacityMB = getSpareCapacityMB();
            return CapacityUnit.MBS.toBytes(spareCapacityMB) / (long) count;
        }

        return 0;
    }
}

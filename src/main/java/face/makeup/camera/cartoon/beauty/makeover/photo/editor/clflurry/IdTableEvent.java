/*
 * Keeps four identifiers in a preference store and logs them as a YMK_Id_Table event together with
 * device and storage figures. The static setters forward to one shared IdTablePreferences
 * instance. Its store method persists the value and logs a fresh event when the value differs from
 * the stored one or when the seven-day IntervalChecker has expired. Each event reads the
 * identifiers from that instance and also reads the Android ID, the external storage size, the
 * free data space and the RAM at the moment it is built.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;

import com.pf.common.android.DeviceUtils;
import com.pf.common.timing.IntervalChecker;
import com.pf.common.utility.CapacityUnit;
import com.pf.common.utility.IdEncoder;
import com.pf.common.utility.Log;
import com.pf.common.utility.PreferenceStore;
import com.pf.common.view.ViewHelper;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SpaceLimitUnit;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * YMK_Id_Table
 */
public final class IdTableEvent extends FlurryEvent {
    /**
     * This is created when the class loads, so the stored identifiers are read before any setter
     * runs, and all setters share this instance and its lock.
     */
    private static final IdTablePreferences preferences = new IdTablePreferences();

    private IdTableEvent(final IdTablePreferences prefs) {
        super("YMK_Id_Table");

        // The map goes straight into the inherited params field instead of through
        // addCommonParams, as the other events here do.
        params = new HashMap<>();
        params.put("ver", "6");
        params.put("uma_id", prefs.umaId);
        params.put("device_id", IdEncoder.encode(Settings.Secure.getString(Globals.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID)));
        params.put("flash_storage", String.valueOf(getInitialId()));
        params.put("free_storage", String.valueOf(SpaceLimitUnit.getUsableSpace(Environment.getDataDirectory(), CapacityUnit.MBS)));
        if (DeviceUtils.getTotalRamKb() != null) {
            params.put("ram_size", String.valueOf(CapacityUnit.KBS.convert(DeviceUtils.getTotalRamKb())));
        } //ram size

        // Empty identifiers are left out. The advertising and fcm ids go through IdEncoder, while
        // jpush_id is sent as stored.
        if (!TextUtils.isEmpty(prefs.advertisingId)) {
            params.put("advertising_id", IdEncoder.encode(prefs.advertisingId));
        }

        if (!TextUtils.isEmpty(prefs.fcmId)) {
            params.put("fcm_id", IdEncoder.encode(prefs.fcmId));
        }

        if (!TextUtils.isEmpty(prefs.jpushId)) {
            params.put("jpush_id", prefs.jpushId);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns the external storage size, block size times block count, converted by
     * CapacityUnit.BYTES. For example, 4096-byte blocks times 1,000,000 blocks gives 4,096,000,000
     * bytes before conversion. If storage is unmounted or StatFs throws, the size stays 0.
     */
    private static Long getInitialId() {
        long flashStorage = 0L;
        try {
            if (isExternalStorageMounted()) {
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                long totalBlocks = stat.getBlockCount();
                flashStorage = blockSize * totalBlocks;
            }
        } catch (Throwable e) {
            Log.e("YMK_Id_Table", "File system access failed " + e);
        }

        return CapacityUnit.BYTES.convert(flashStorage);
    }

    public static void setInitialSource(final String umaId) {
        preferences.setUmaId(umaId);
    }

    public static void setSourceType(final String advertisingId) {
        preferences.setAdvertisingId(advertisingId);
    }

    public static void setInitialId(final String jpushId) {
        preferences.setJpushId(jpushId);
    }

    public static void setSessionSource(final String fcmId) {
        preferences.setFcmId(fcmId);
    }

    private static class IdTablePreferences {
        private static final PreferenceStore prefs = new PreferenceStore("YMK_Id_Table_Preference");
        private static final IntervalChecker cache = new IntervalChecker.Builder(prefs, "YMK_Id_Table")
                .setInterval(7L, TimeUnit.DAYS).build();
        private String umaId;
        private String advertisingId;
        private String jpushId;
        private String fcmId;

        private IdTablePreferences() {
            this.umaId = prefs.getString("UMA_ID", "");
            this.advertisingId = prefs.getString("ADVERTISING_ID", "");
            this.jpushId = prefs.getString("JPUSH_ID", "");
            this.fcmId = prefs.getString("FCM_ID", "");
        }

        synchronized void setUmaId(final String umaId) {
            // A null becomes "", so clearing an id compares and stores as an empty string.
            this.umaId = umaId == null ? "" : umaId;
            store("UMA_ID", this.umaId);
        }

        synchronized void setAdvertisingId(final String advertisingId) {
            this.advertisingId = advertisingId == null ? "" : advertisingId;
            store("ADVERTISING_ID", this.advertisingId);
        }

        synchronized void setJpushId(final String jpushId) {
            this.jpushId = jpushId == null ? "" : jpushId;
            store("JPUSH_ID", this.jpushId);
        }

        synchronized void setFcmId(final String fcmId) {
            this.fcmId = fcmId == null ? "" : fcmId;
            store("FCM_ID", this.fcmId);
        }

        // Logs the table when the stored value changed or the weekly interval has passed
        private void store(String key, String val) {
            // The value is compared with the persisted value, so setting the same id twice within
            // seven days logs only once. The event is built before putString, but it reads the
            // fields, which already hold the new value.
            if (!ViewHelper.isEqual(prefs.getString(key, ""), val) || cache.isExpired()) {
                new IdTableEvent(this).log();
                prefs.putString(key, val);
                // refresh restarts the seven-day window after every log, whichever key triggered
                // it.
                cache.refresh();
            }
        }
    }
}

package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl;

import android.os.Environment;

import com.pf.common.utility.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A settings file for testers and debugging: one value per key of the enum E, kept as text in a
 * properties file under {@link #ROOT_FOLDER} so that it survives reinstalls and can be edited by
 * hand. A key without a stored value reads as its default, and so does a pass key whatever the
 * file holds.
 *
 * @param <E> the keys
 */
public abstract class BaseConfigHelper<E extends Enum<E>> {
    static final String TAG = "ConfigHelper";

    /** The folder of the config files (on shared storage, so testers can reach it). */
    public static final String ROOT_FOLDER = rootFolder();
    /** Files the app keeps for testers beside the config (ids, logs). */
    public static final String dataFolderPath = ROOT_FOLDER + "data/";
    /** Where the test page exports preferences and databases to. */
    public static final String exportDir = ROOT_FOLDER + "export/";

    private static String rootFolder() {
        File base = Environment.getExternalStorageDirectory();
        return new File(base != null ? base : new File("/sdcard"), "YMKConfig").getPath() + "/";
    }

    private final Properties values = new Properties();
    private boolean loaded;

    protected BaseConfigHelper() {
    }

    abstract String getConfigFileName();

    abstract Class<E> getConfigClass();

    abstract String getDefaultValue(E key);

    /** A key that passes a licence, purchase or expiry check: it keeps its default (off). */
    boolean isPass(E key) {
        return false;
    }

    private File file() {
        return new File(ROOT_FOLDER, getConfigFileName());
    }

    /** True when the config file is there. */
    public boolean hasSettingFile() {
        return file().isFile();
    }

    /** Deletes the config file; every value goes back to its default. */
    public synchronized void deleteSettingFile() {
        File file = file();
        if (file.exists() && !file.delete()) {
            Log.w(TAG, "cannot delete " + file);
        }
        values.clear();
        loaded = true;
    }

    /** Reads the file (again). */
    public void load() {
        reload();
    }

    /** Writes the values as they are now. */
    public synchronized void save() {
        if (!loaded) {
            reload();
        }
        File file = file();
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "cannot create " + dir);
            return;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            values.store(out, getConfigClass().getSimpleName());
        } catch (Exception e) {
            Log.w(TAG, "cannot write " + file, e);
        }
    }

    /** Reads the file again. */
    public synchronized void reload() {
        values.clear();
        loaded = true;
        File file = file();
        if (!file.isFile()) {
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            values.load(in);
        } catch (Exception e) {
            Log.w(TAG, "cannot read " + file, e);
        }
    }

    private synchronized String read(E key) {
        if (!loaded) {
            reload();
        }
        String v = isPass(key) ? null : values.getProperty(key.name());
        return v != null ? v : getDefaultValue(key);
    }

    private synchronized void write(E key, String value) {
        if (!loaded) {
            reload();
        }
        if (value == null || isPass(key)) {
            values.remove(key.name());
        } else {
            values.setProperty(key.name(), value);
        }
        save();
    }

    protected String getValue(E key, String defaultValue) {
        String v = read(key);
        return v != null ? v : defaultValue;
    }

    protected boolean getValue(E key, boolean defaultValue) {
        String v = read(key);
        return v != null ? Boolean.parseBoolean(v.trim()) : defaultValue;
    }

    protected int getValue(E key, int defaultValue) {
        try {
            String v = read(key);
            return v != null ? Integer.parseInt(v.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    protected long getValue(E key, long defaultValue) {
        try {
            String v = read(key);
            return v != null ? Long.parseLong(v.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    protected float getValue(E key, float defaultValue) {
        try {
            String v = read(key);
            return v != null ? Float.parseFloat(v.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    protected void setValue(E key, String value) {
        write(key, value);
    }

    protected void setValue(E key, boolean value) {
        write(key, String.valueOf(value));
    }

    protected void setValue(E key, int value) {
        write(key, String.valueOf(value));
    }

    protected void setValue(E key, long value) {
        write(key, String.valueOf(value));
    }

    protected void setValue(E key, float value) {
        write(key, String.valueOf(value));
    }
}

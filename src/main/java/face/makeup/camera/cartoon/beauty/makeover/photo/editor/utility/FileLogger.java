/*
 * Optionally copies the app's Log output into a timestamped text file in the external storage
 * root, switched on by a boolean string resource. initialize creates at most one instance: the
 * constructor only chooses the file, and start attaches it to Log. Any failure in that step is
 * swallowed, so file logging cannot stop the app.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.content.Context;
import android.os.Environment;

import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class FileLogger {
    private static FileLogger instance = null;

    private final File logFile;

    private boolean started;

    public static void initialize(Context context) {
        if (instance == null && isLogToFileEnabled(context)) {
            instance = new FileLogger();
            instance.start();
        }
    }

    private FileLogger() {
        logFile = logFileFor(new Date());
    }

    private static boolean isLogToFileEnabled(Context context) {
        try {
            // Boolean.parseBoolean accepts only "true", in any case, so every other value, or a
            // missing resource caught below, disables file logging.
            String enableLogToFile = context.getString(R.string.EN_ENABLE_LOG_TO_FILE);
            return Boolean.parseBoolean(enableLogToFile);
        } catch (Throwable t) {
            return false;
        }
    }

    private void start() {
        try {
            Log.addOutput(Log.FileOutput.forFile(logFile));
            started = true;
        } catch (Throwable t) {
        }
    }

    /**
     * Locale.US keeps the timestamp digits ASCII whatever the device language. The time part uses
     * dashes between hours, minutes and seconds, not colons.
     */
    private static File logFileFor(Date now) {
        return new File(Environment.getExternalStorageDirectory(), "YMK_LOG_" + new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss.SSS", Locale.US).format(now) + ".txt");
    }
}

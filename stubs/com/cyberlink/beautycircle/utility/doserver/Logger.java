// Stand-in for the community module's file logger: appends time-stamped lines to a log file in the app's files folder.
package com.cyberlink.beautycircle.utility.doserver;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger implements LogHandler, LogWriter {
    /** A logger that drops every line. */
    public static final Logger EMPTY = new Logger(null);

    private final File file;

    protected Logger(File file) {
        this.file = file;
    }

    /** A logger writing to "logs/log_<kind>.txt" under the app's files folder. */
    public static Logger create(Context context, int kind) {
        File dir = new File(context.getFilesDir(), "logs");
        dir.mkdirs();
        return new Logger(new File(dir, "log_" + kind + ".txt"));
    }

    public static LogWriter createWriter(Context context, int kind) {
        return create(context, kind);
    }

    public File getFile() {
        return file;
    }

    @Override
    public void log(String tag, String message) {
        append("I", tag, message);
    }

    @Override
    public void error(String tag, String message) {
        append("E", tag, message);
    }

    @Override
    public void write(String tag, String message) {
        append("I", tag, message);
    }

    public void d(String tag, String message) {
        append("D", tag, message);
    }

    public void e(String tag, String message) {
        append("E", tag, message);
    }

    private synchronized void append(String level, String tag, String message) {
        if (file == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (Writer w = new FileWriter(file, true)) {
            w.write(time + " " + level + "/" + tag + ": " + message + "\n");
        } catch (IOException e) {
            android.util.Log.w("Logger", "log not written: " + e.getMessage());
        }
    }
}

// Stand-in for the maker's common library: tagged logging to logcat and to any added outputs.
package com.pf.common.utility;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Log {
    /** A place log lines are also written to. */
    public interface Output {
        void write(int priority, String tag, String message, Throwable t);
    }

    /** Appends log lines to a file. */
    public static final class FileOutput implements Output {
        private final File file;

        private FileOutput(File file) {
            this.file = file;
        }

        public static FileOutput forFile(File file) {
            return new FileOutput(file);
        }

        @Override
        public synchronized void write(int priority, String tag, String message, Throwable t) {
            try (Writer w = new FileWriter(file, true)) {
                w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                        + " " + "VDIWE".charAt(Math.max(0, Math.min(4, priority - android.util.Log.VERBOSE)))
                        + "/" + tag + ": " + message + "\n");
                if (t != null) {
                    w.write(getStackTraceString(t));
                }
            } catch (IOException ignored) {
                // the log file is best effort
            }
        }
    }

    private static final List<Output> OUTPUTS = new CopyOnWriteArrayList<>();

    private Log() {
    }

    public static void addOutput(Output output) {
        OUTPUTS.add(output);
    }

    public static String getStackTraceString(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    private static void println(int priority, String tag, Object message, Throwable t) {
        String text = String.valueOf(message);
        String tagText = tag == null ? "" : tag;
        if (t != null) {
            android.util.Log.println(priority, tagText, text + "\n" + getStackTraceString(t));
        } else {
            android.util.Log.println(priority, tagText, text);
        }
        for (Output o : OUTPUTS) {
            o.write(priority, tagText, text, t);
        }
    }

    private static String join(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object p : parts) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(p);
        }
        return sb.toString();
    }

    public static void v(String tag, Object message) {
        println(android.util.Log.VERBOSE, tag, message, null);
    }

    public static void v(String tag, Object message, Throwable t) {
        println(android.util.Log.VERBOSE, tag, message, t);
    }

    public static void verbose(String tag, Object message) {
        println(android.util.Log.VERBOSE, tag, message, null);
    }

    public static void verbose(String tag, Object message, Throwable t) {
        println(android.util.Log.VERBOSE, tag, message, t);
    }

    public static void trace(String tag, Object message) {
        println(android.util.Log.VERBOSE, tag, message, null);
    }

    public static void trace(String tag, Object message, Throwable t) {
        println(android.util.Log.VERBOSE, tag, message, t);
    }

    public static void d(String tag, Object message) {
        println(android.util.Log.DEBUG, tag, message, null);
    }

    public static void d(String tag, Object message, Throwable t) {
        println(android.util.Log.DEBUG, tag, message, t);
    }

    public static void d(String tag, Throwable t) {
        println(android.util.Log.DEBUG, tag, "", t);
    }

    public static void debug(String tag, Object message) {
        println(android.util.Log.DEBUG, tag, message, null);
    }

    public static void debug(String tag, Object message, Throwable t) {
        println(android.util.Log.DEBUG, tag, message, t);
    }

    public static void debug(Object... parts) {
        println(android.util.Log.DEBUG, "", join(parts), null);
    }

    public static void logDebug(String tag, Object message) {
        println(android.util.Log.DEBUG, tag, message, null);
    }

    public static void logDebug(String tag, Object message, Throwable t) {
        println(android.util.Log.DEBUG, tag, message, t);
    }

    public static void logDebug(Object... parts) {
        println(android.util.Log.DEBUG, "", join(parts), null);
    }

    public static void debugDetail(String tag, Object message) {
        println(android.util.Log.DEBUG, tag, message, null);
    }

    public static void debugDetail(String tag, Object message, Throwable t) {
        println(android.util.Log.DEBUG, tag, message, t);
    }

    public static void debugTrace(String tag, Object message) {
        println(android.util.Log.DEBUG, tag, message, null);
    }

    public static void debugTrace(String tag, Object message, Throwable t) {
        println(android.util.Log.DEBUG, tag, message, t);
    }

    public static void log(String tag, Object message) {
        println(android.util.Log.DEBUG, tag, message, null);
    }

    public static void log(String tag, Object message, Throwable t) {
        println(android.util.Log.DEBUG, tag, message, t);
    }

    public static void note(String tag, Object message) {
        println(android.util.Log.DEBUG, tag, message, null);
    }

    public static void note(String tag, Object message, Throwable t) {
        println(android.util.Log.DEBUG, tag, message, t);
    }

    public static void debugError(String tag, Object message) {
        println(android.util.Log.DEBUG, tag, message, null);
    }

    public static void debugError(String tag, Object message, Throwable t) {
        println(android.util.Log.DEBUG, tag, message, t);
    }

    public static void i(String tag, Object message) {
        println(android.util.Log.INFO, tag, message, null);
    }

    public static void i(String tag, Object message, Throwable t) {
        println(android.util.Log.INFO, tag, message, t);
    }

    public static void i(String tag, Throwable t) {
        println(android.util.Log.INFO, tag, "", t);
    }

    public static void info(String tag, Object message) {
        println(android.util.Log.INFO, tag, message, null);
    }

    public static void info(String tag, Object message, Throwable t) {
        println(android.util.Log.INFO, tag, message, t);
    }

    public static void info(String tag, Throwable t) {
        println(android.util.Log.INFO, tag, "", t);
    }

    public static void info(Object... parts) {
        println(android.util.Log.INFO, "", join(parts), null);
    }

    public static void g(String tag, Object message) {
        println(android.util.Log.INFO, tag, message, null);
    }

    public static void g(String tag, Object message, Throwable t) {
        println(android.util.Log.INFO, tag, message, t);
    }

    public static void g(Object... parts) {
        println(android.util.Log.INFO, "", join(parts), null);
    }

    public static void w(String tag, Object message) {
        println(android.util.Log.WARN, tag, message, null);
    }

    public static void w(String tag, Object message, Throwable t) {
        println(android.util.Log.WARN, tag, message, t);
    }

    public static void w(String tag, Throwable t) {
        println(android.util.Log.WARN, tag, "", t);
    }

    public static void warn(String tag, Object message) {
        println(android.util.Log.WARN, tag, message, null);
    }

    public static void warn(String tag, Object message, Throwable t) {
        println(android.util.Log.WARN, tag, message, t);
    }

    public static void warn(String tag, Throwable t) {
        println(android.util.Log.WARN, tag, "", t);
    }

    public static void e(String tag, Object message) {
        println(android.util.Log.ERROR, tag, message, null);
    }

    public static void e(String tag, Object message, Throwable t) {
        println(android.util.Log.ERROR, tag, message, t);
    }

    public static void e(String tag, Throwable t) {
        println(android.util.Log.ERROR, tag, "", t);
    }

    public static void e(Throwable t) {
        println(android.util.Log.ERROR, "", "", t);
    }

    public static void error(String tag, Object message) {
        println(android.util.Log.ERROR, tag, message, null);
    }

    public static void error(String tag, Object message, Throwable t) {
        println(android.util.Log.ERROR, tag, message, t);
    }

    public static void error(String tag, Throwable t) {
        println(android.util.Log.ERROR, tag, "", t);
    }

    /** Logged under the library's own tag. */
    public static void error(Object message) {
        println(android.util.Log.ERROR, "Log", message, null);
    }

    public static void logFailure(String tag, Object message) {
        println(android.util.Log.ERROR, tag, message, null);
    }

    public static void logFailure(String tag, Object message, Throwable t) {
        println(android.util.Log.ERROR, tag, message, t);
    }

    public static void logFailure(String tag, Throwable t) {
        println(android.util.Log.ERROR, tag, "", t);
    }

    public static void report(String tag, Object message) {
        println(android.util.Log.ERROR, tag, message, null);
    }

    public static void report(String tag, Object message, Throwable t) {
        println(android.util.Log.ERROR, tag, message, t);
    }

    public static void reportError(String tag, Object message) {
        println(android.util.Log.ERROR, tag, message, null);
    }

    public static void reportError(String tag, Object message, Throwable t) {
        println(android.util.Log.ERROR, tag, message, t);
    }

    public static void reportIssue(String tag, Object message) {
        println(android.util.Log.ERROR, tag, message, null);
    }

    public static void reportIssue(String tag, Object message, Throwable t) {
        println(android.util.Log.ERROR, tag, message, t);
    }

    public static void reportBug(String tag, Object message) {
        println(android.util.Log.ERROR, tag, message, null);
    }

    public static void reportBug(String tag, Object message, Throwable t) {
        println(android.util.Log.ERROR, tag, message, t);
    }

    public static void logException(String tag, Object message) {
        println(android.util.Log.ERROR, tag, message, null);
    }

    public static void logException(String tag, Object message, Throwable t) {
        println(android.util.Log.ERROR, tag, message, t);
    }

    public static void logException(Throwable t) {
        println(android.util.Log.ERROR, "", "", t);
    }

    public static void logError(String tag, Object message) {
        println(android.util.Log.ERROR, tag, message, null);
    }

    public static void logError(String tag, Object message, Throwable t) {
        println(android.util.Log.ERROR, tag, message, t);
    }

    public static void logThrowable(String tag, Object message) {
        println(android.util.Log.ERROR, tag, message, null);
    }

    public static void logThrowable(String tag, Object message, Throwable t) {
        println(android.util.Log.ERROR, tag, message, t);
    }

    public static void wtf(String tag, Object message) {
        println(android.util.Log.ERROR, tag, message, null);
    }

    public static void wtf(String tag, Object message, Throwable t) {
        println(android.util.Log.ERROR, tag, message, t);
    }

    public static void wtf(String tag, Throwable t) {
        println(android.util.Log.ERROR, tag, "", t);
    }
}

/*
 * Times named sections of work and keeps a bounded log of them. begin (or its alias start) stamps
 * the start time in a TraceSection. Closing the section logs the elapsed milliseconds at once and
 * also adds that line to a shared list, which mark feeds as well with a timestamp. flush prints
 * the list and empties it. Every thread shares the one list, and each access is guarded by locking
 * on it.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Times sections of work. A section starts with {@link #begin} and ends with
 * {@link TraceSection#close()}; its duration is logged at debug level and kept until
 * {@link #flush()} writes the summary.
 */
public final class DebugTrace {
    private static final String TAG = "DebugTrace";
    /**
     * Once the list holds 256 lines, each new record first drops the oldest, so memory stays
     * bounded and flush shows only the latest 256.
     */
    private static final int MAX_RECORDS = 256;
    private static final List<String> RECORDS = new ArrayList<>();

    private DebugTrace() {
    }

    public static TraceSection begin(String tag, String name) {
        return new TraceSection(tag, name);
    }

    public static TraceSection start(String tag, String name) {
        return begin(tag, name);
    }

    public static void mark(String name) {
        record("mark " + name + " at " + SystemClock.elapsedRealtime());
    }

    public static void flush() {
        synchronized (RECORDS) {
            for (String record : RECORDS) {
                Log.d(TAG, record);
            }
            RECORDS.clear();
        }
    }

    static void record(String text) {
        synchronized (RECORDS) {
            // When the list is full, the entry at index 0 is the oldest one and goes first; after
            // 257 records the list holds records 2 through 257.
            if (RECORDS.size() >= MAX_RECORDS) {
                RECORDS.remove(0);
            }
            RECORDS.add(text);
        }
    }

    public static final class TraceSection implements AutoCloseable {
        private final String tag;
        private final String name;
        /**
         * Taken when the section is constructed, that is at begin. elapsedRealtime is monotonic,
         * so changes to the wall clock cannot distort the duration.
         */
        private final long startTime = SystemClock.elapsedRealtime();
        private boolean closed;

        TraceSection(String tag, String name) {
            this.tag = tag;
            this.name = name;
        }

        @Override
        public void close() {
            // A second close does nothing, so a section that is both closed by hand and by
            // try-with-resources is logged and recorded once.
            if (closed) {
                return;
            }
            closed = true;
            // Tag and name are joined with no separator; MethodTracer passes a name that starts
            // with '.', so the line reads like "Editor.save took 12 ms".
            String text = tag + name + " took " + (SystemClock.elapsedRealtime() - startTime) + " ms";
            record(text);
            Log.d(TAG, text);
        }
    }
}

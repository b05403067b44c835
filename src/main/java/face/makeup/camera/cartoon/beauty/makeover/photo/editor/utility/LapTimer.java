/*
 * A process-wide stopwatch that keeps a stack of nanoTime marks for each integer index. mark
 * pushes a mark, and elapsed pops the newest mark and measures from it. Nested mark/elapsed pairs
 * on one index therefore match last-in, first-out.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class LapTimer {

    /**
     * Maps each index to its marks, newest last; lists emptied by elapsed stay in the map.
     */
    private Map<Integer, List<Long>> lapTimes = new HashMap<>();

    private LapTimer() {
    }

    public void start() {
        // Uses index 0, which is also the index formatElapsed(String) reads.
        this.mark(0);
    }

    public void mark(int index) {
        long now = System.nanoTime();
        List<Long> list = this.lapTimes.get(index);

        if (list == null) {
            list = new ArrayList<>();
            this.lapTimes.put(index, list);
        }
        list.add(now);
    }

    public long elapsed(int index, TimeUnit timeUnit) {
        List<Long> list = this.lapTimes.get(index);
        if (null == list) {
            // -1 means there is no unconsumed mark for this index. An emptied list hits the second
            // check instead.
            return -1;
        }

        int lastIndex = list.size() - 1;

        if (lastIndex < 0) {
            return -1;
        }

        // Each mark is consumed once. Example: mark(1) at 100ns and mark(1) at 300ns; elapsed at
        // 400ns returns 100, and elapsed at 500ns returns 400.
        long nanoTime = System.nanoTime() - list.remove(lastIndex);
        if (timeUnit != TimeUnit.NANOSECONDS) {
            // convert truncates, so 1,999,999 ns becomes 1 millisecond.
            nanoTime = timeUnit.convert(nanoTime, TimeUnit.NANOSECONDS);
        }

        return nanoTime;
    }

    public String formatElapsed(String format) {
        return formatElapsed(format, 0, TimeUnit.MILLISECONDS);
    }

    public String formatElapsed(String format, int index, TimeUnit timeUnit) {
        // The format must take a long, such as "%d"; a -1 result is formatted like any other
        // value.
        return String.format(Locale.US, format, elapsed(index, timeUnit));
    }

    public static LapTimer getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        /**
         * The holder class creates the instance on first getInstance, and the JVM's class
         * initialization guards that creation.
         */
        public static LapTimer instance = new LapTimer();
    }
}

// Stand-in for the maker's common library: a stopwatch that can be paused.
package com.pf.common.utility;

import android.os.SystemClock;

public class ElapsedTimer {
    private long accumulated;
    private long startedAt = -1L;

    public synchronized void start() {
        if (startedAt < 0) {
            startedAt = SystemClock.elapsedRealtime();
        }
    }

    public synchronized void pause() {
        if (startedAt >= 0) {
            accumulated += SystemClock.elapsedRealtime() - startedAt;
            startedAt = -1L;
        }
    }

    public synchronized void reset() {
        accumulated = 0;
        startedAt = -1L;
    }

    public synchronized void cancel() {
        reset();
    }

    /** Milliseconds counted while running. */
    public synchronized long getElapsedTime() {
        return accumulated + (startedAt >= 0 ? SystemClock.elapsedRealtime() - startedAt : 0);
    }

    public long getElapsed() {
        return getElapsedTime();
    }
}

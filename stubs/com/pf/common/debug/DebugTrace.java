// Stand-in for the maker's common library: marks a named point in the debug log.
package com.pf.common.debug;

import com.pf.common.utility.Log;

public final class DebugTrace {
    private DebugTrace() {
    }

    public static void mark(String name) {
        Log.v("DebugTrace", name + " at " + android.os.SystemClock.elapsedRealtime() + " ms");
    }
}

/*
 * Logs a one-line memory snapshot at debug level: the Java heap in use (total minus free), the
 * heap's limit and the allocated native heap, each turned into kB by integer division by 1024.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug;

import android.os.Debug;
import android.util.Log;

/** Logs the process's memory use. */
public final class MemoryDumper {
    private static final String TAG = "MemoryDumper";

    private MemoryDumper() {
    }

    public static void dump() {
        Runtime runtime = Runtime.getRuntime();
        Log.d(TAG, "java heap: used=" + (runtime.totalMemory() - runtime.freeMemory()) / 1024
                + "kB, max=" + runtime.maxMemory() / 1024 + "kB, native heap: allocated="
                + Debug.getNativeHeapAllocatedSize() / 1024 + "kB");
    }
}

/*
 * Holds one shared map from pattern id to SkuSetSupportedPattern, with adds and lookups run under
 * a single lock through runLocked and callLocked. The first pattern stored for an id is kept, and
 * getPattern returns null for an unknown id.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker;

import com.pf.common.utility.Unchecked;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSetSupportedPattern;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Cache of the supported patterns, keyed by pattern id.
 */
public final class SupportedPatternCache {
    private final Lock lock = new ReentrantLock();
    private final Map<String, Object> patterns = new ConcurrentHashMap<>();

    private static final class SupportedPatternCacheHolder {
        private static final SupportedPatternCache INSTANCE = new SupportedPatternCache();
    }

    private SupportedPatternCache() {

    }

    public static SupportedPatternCache getInstance() {
        return SupportedPatternCacheHolder.INSTANCE;
    }

    /**
     * Adapts a Runnable to callLocked by returning null.
     */
    private static void runLocked(Lock lock, Runnable runnable) {
        callLocked(
                lock,
                () -> {
                    runnable.run();
                    return null;
                }
        );
    }

    /**
     * Runs the callable under the lock and releases the lock in finally, even when the callable
     * throws. Any Throwable is passed to Unchecked.of, and whatever that returns is thrown.
     */
    private static <T> T callLocked(Lock lock, Callable<T> callable) {
        try {
            lock.lock();
            return callable.call();
        } catch (Throwable e) {
            throw Unchecked.of(e);
        } finally {
            lock.unlock();
        }
    }

    public void addPattern(final SkuSetSupportedPattern pattern) {
        runLocked(
                lock,
                () -> putPattern(pattern)
        );
    }

    private void putPattern(SkuSetSupportedPattern pattern) {
        // Keeps the first pattern for each id. Later patterns with the same id are ignored.
        if (!patterns.containsKey(pattern.getPatternId())) {
            new SkuSetSupportedPattern.Builder(pattern).build();

            patterns.put(pattern.getPatternId(), pattern);
        }
    }

    private SkuSetSupportedPattern findPattern(String patternId) throws Exception {
        // Returns null when the id is absent or the stored value is not a SkuSetSupportedPattern.
        if (patterns.containsKey(patternId) && patterns.get(patternId) instanceof SkuSetSupportedPattern) {
            return (SkuSetSupportedPattern) patterns.get(patternId);
        }

        return null;
    }

    public SkuSetSupportedPattern getPattern(String patternId) {
        return callLocked(
                lock,
                () -> findPattern(patternId)
        );
    }
}

/*
 * Supplies DownloadListener callbacks that report download analytics events. createListener gives
 * each look download its own LookDownloadListener and gives every other category the shared
 * NO_OP_LISTENER. That shared listener ignores progress callbacks but still sends the two timeout
 * events. The look listener expects onRequested first: it records the start time there, and the
 * later progress events report milliseconds elapsed since then. After onStop, a following onError
 * is dropped, and the other events carry the stopped flag.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.download;

import com.pf.common.downloader.MultiPartTaskManager;
import com.pf.common.network.DownloadListener;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.DownloadPartTimeoutEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKDownloadLookEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKDownloadLookEvent.Source;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKDownloadLookEvent.Status;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKDownloadTimeoutEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MakeupItemMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types.CategoryType;

import java.util.concurrent.TimeUnit;

public final class DownloadListeners {
    /**
     * It holds no state, so one instance serves every untracked download.
     */
    public static final DownloadListener NO_OP_LISTENER = new NoOpDownloadListener();

    public static DownloadListener createListener(final CategoryType type, final MakeupItemMetadata metadata, final Source source) {
        // Only look downloads are tracked
        if (type != CategoryType.LOOKS && type != CategoryType.COSTUME_LOOKS && type != CategoryType.NATURAL_LOOKS) {
            return NO_OP_LISTENER;
        }
        // Metadata is dereferenced only on this path, so it must be non-null for look categories,
        // while a null is never read for other types. Its timestamp becomes the event timestamp.
        return createListener(source, metadata.getId(), metadata.getTimestamp());
    }

    public static DownloadListener createListener(final Source source, final String lookId, final long enterTime) {
        return new LookDownloadListener(lookId, enterTime, source);
    }

    private static class NoOpDownloadListener implements DownloadListener {
        @Override public void onRequested() {}
        @Override public void onStart() {}
        @Override public void onComplete() {}
        @Override public void onAvailable() {}
        @Override public void onStop() {}
        @Override public void onError(final Throwable cause) {}

        /**
         * Timeouts are reported for every download, looks included, because LookDownloadListener
         * inherits this method.
         */
        @Override public void onTimeout(final MultiPartTaskManager.Task task) {
            new YMKDownloadTimeoutEvent.Builder(task).send();

            new DownloadPartTimeoutEvent.DownloadPartTimeoutBuilder(task).send();

        }
    }

    private static class LookDownloadListener extends NoOpDownloadListener {
        private final String metadataId;
        private final long timestamp;
        private final Source source;
        /**
         * Zero means onRequested has not run yet, and in that case the start, complete and
         * available callbacks send nothing.
         */
        private long startTimeNanos;
        /**
         * It is volatile so that a write from onStop is visible to callbacks running on other
         * threads.
         */
        private volatile boolean stopped;

        private LookDownloadListener(final String metadataId, final long timestamp, final Source source) {
            this.metadataId = metadataId;
            this.timestamp = timestamp;
            this.source = source;
        }

        @Override public void onRequested() {
            startTimeNanos = System.nanoTime();

            new YMKDownloadLookEvent.Builder(Status.CLICK_DOWNLOAD, source)
                    .timestamp(timestamp)
                    .lookId(metadataId)
                    .stopped(stopped)
                    .send();
        }

        @Override public void onStart() {
            if (startTimeNanos == 0L) {
                return;
            }

            // The duration is measured from onRequested. For example, onRequested at 1,000,000,000
            // ns and onStart at 1,250,000,000 ns give 250 ms.
            new YMKDownloadLookEvent.Builder(Status.START_DOWNLOAD, source)
                    .timestamp(timestamp)
                    .lookId(metadataId)
                    .duration(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTimeNanos))
                    .stopped(stopped)
                    .send();
        }

        @Override public void onComplete() {
            if (startTimeNanos == 0L) {
                return;
            }

            new YMKDownloadLookEvent.Builder(Status.COMPLETE_DOWNLOAD, source)
                    .timestamp(timestamp)
                    .lookId(metadataId)
                    .duration(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTimeNanos))
                    .stopped(stopped)
                    .send();
        }

        @Override public void onAvailable() {
            if (startTimeNanos == 0L) {
                return;
            }

            new YMKDownloadLookEvent.Builder(Status.LOOK_AVAILABLE, source)
                    .timestamp(timestamp)
                    .lookId(metadataId)
                    .duration(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTimeNanos))
                    .stopped(stopped)
                    .send();
        }

        @Override public void onStop() {
            stopped = true;
        }

        @Override public void onError(final Throwable cause) {
            // A stopped download never sends FAIL_DOWNLOAD. Its start, complete and available
            // events are still sent, with stopped set to true.
            if (stopped) {
                return;
            }

            new YMKDownloadLookEvent.Builder(Status.FAIL_DOWNLOAD, source)
                    .timestamp(timestamp)
                    .lookId(metadataId)
                    .stopped(stopped)
                    .send();
        }
    }
}

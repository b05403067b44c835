/*
 * Wraps a cancellable download job with the SKU metadata it serves and a network priority, so that
 * the job can be queued through PrioritizedTask. run and cancel hand off to the wrapped job.
 * copyWithPriority reuses the same job and metadata under a new priority.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku;

import android.text.TextUtils;

import com.pf.common.lang.ViewHelper;
import com.pf.common.network.NetworkTaskManager;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;

final class SkuDownloadTask extends PrioritizedTask implements Runnable {
    private final CancelableRunnable task;
    private final SkuMetadata metadata;

    SkuDownloadTask(final CancelableRunnable task, final SkuMetadata metadata, final NetworkTaskManager.TaskPriority priority) {
        super(priority);
        this.task = task;
        this.metadata = metadata;
    }

    @Override
    public void run() {
        task.run();
    }

    SkuMetadata getMetadata() {
        return metadata;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode use only the metadata GUID and ignore priority, so a copy made by
        // copyWithPriority equals its source.
        return o instanceof SkuDownloadTask && TextUtils.equals(metadata.getGuid(), ((SkuDownloadTask) o).metadata.getGuid());
    }

    @Override
    public int hashCode() {
        return ViewHelper.hash(metadata.getGuid());
    }

    void cancel() {
        try {
            // Any exception thrown while cancelling is swallowed, so callers never see a cancel
            // failure.
            task.cancel();
        } catch (Exception ignore) {

        }
    }

    static SkuDownloadTask copyWithPriority(SkuDownloadTask task, NetworkTaskManager.TaskPriority priority) {
        return new SkuDownloadTask(task.task, task.metadata, priority);
    }

    /**
     * cancel only sets a volatile flag that other threads can see. Nothing here interrupts run, so
     * a subclass stops only if it checks isCancelled.
     */
    static abstract class CancelableRunnable implements Cancellable, Runnable {
        private volatile boolean cancelled;

        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }
}

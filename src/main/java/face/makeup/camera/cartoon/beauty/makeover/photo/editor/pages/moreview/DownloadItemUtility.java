package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.moreview;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MakeupItemMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.MakeupDownloadManager;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Downloads one store item and reports it to a Listener on the main thread: progress while the
 * files come in, then completion or the error.
 */
public final class DownloadItemUtility {

    public interface Listener {
        void onComplete(MakeupItemMetadata sku);

        void onProgress(MakeupItemMetadata sku, double percentage);

        void onError(MakeupItemMetadata sku, Throwable error);
    }

    private DownloadItemUtility() {
    }

    /**
     * Downloads the item; the returned completable finishes when the item is done, whether it
     * succeeded or failed (the failure goes to the listener). An item already being downloaded is
     * skipped.
     */
    public static Completable download(final MakeupItemMetadata item, final Listener listener) {
        if (MakeupDownloadManager.isLoading(item.getGuid())) {
            return Completable.complete();
        }
        return MakeupDownloadManager.download(item.getGuid(), progress -> listener.onProgress(item, progress.getProgress()))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(result -> listener.onComplete(item))
                .doOnError(error -> listener.onError(item, error))
                .ignoreElement()
                .onErrorComplete();
    }
}

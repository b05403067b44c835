/*
 * Downloads a makeup item's files and tracks which item guids are in flight. download marks the
 * guid as loading and fetches its metadata. ZipDownloads then starts one download task per
 * metadata entry, waits for all of them and emits the first task's result, and the guid is cleared
 * when the stream ends. A listener set with registerListener is taken out of the shared map when
 * the tasks are created, and it gets the progress, completion and errors of the last task.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import com.google.common.collect.Lists;
import com.pf.common.network.DownloadKey;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MakeupItemMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.MakeupDownloadHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public final class MakeupDownloadManager {
    private static final Collection<String> loadingKeys = new HashSet<>();
    private static final Map<String, DownloadListener> listeners = new HashMap<>();

    public static boolean isLoading(String itemGuid) {
        return loadingKeys.contains(itemGuid);
    }

    public static void registerListener(String itemGuid, DownloadListener listener) {
        // A later call for the same guid replaces the earlier listener, so only one listener per
        // guid is kept.
        listeners.put(itemGuid, listener);
    }

    public static io.reactivex.Single<com.pf.common.network.DownloadState.Result> download(final String guid, final io.reactivex.functions.Consumer<com.pf.common.network.DownloadState.Progress> uiProgressListener) {
        // The guid counts as loading from this call on, before anything subscribes. doFinally
        // removes it only after a subscription succeeds, fails or is disposed.
        loadingKeys.add(guid);
        // cache() lets several subscribers share one metadata fetch and one set of downloads, and
        // replays the same result to each.
        return new NetworkCache.MetadataFetcher(Lists.newArrayList(guid)).works()
                .flatMap(new ZipDownloads(guid, uiProgressListener))
                .doFinally(() -> removeLoading(guid))
                .cache();
    }

    private static void removeLoading(String guid) throws Exception {
        loadingKeys.remove(guid);
    }

    private static class ZipDownloads implements io.reactivex.functions.Function<List<MakeupItemMetadata>, io.reactivex.Single<com.pf.common.network.DownloadState.Result>> {
        private final String guid;
        private final io.reactivex.functions.Consumer<com.pf.common.network.DownloadState.Progress> uiProgressListener;

        ZipDownloads(String guid, io.reactivex.functions.Consumer<com.pf.common.network.DownloadState.Progress> uiProgressListener) {
            this.guid = guid;
            this.uiProgressListener = uiProgressListener;
        }

        @Override
        public io.reactivex.Single<com.pf.common.network.DownloadState.Result> apply(List<MakeupItemMetadata> list) {
            // Zip waits for every task and fails if any of them fails; e.g. with three metadata
            // entries, only the first entry's Result is passed on.
            return io.reactivex.Single.zip(createDownloads(list), objects -> toFirstResult(objects));
        }

        private static com.pf.common.network.DownloadState.Result toFirstResult(Object[] objects) throws Exception {
            return (com.pf.common.network.DownloadState.Result) objects[0];
        }

        private List<io.reactivex.Single<com.pf.common.network.DownloadState.Result>> createDownloads(List<MakeupItemMetadata> list) {
            List<io.reactivex.Single<com.pf.common.network.DownloadState.Result>> downloads = new ArrayList<>();
            com.pf.common.network.DownloadTask downloadTask = null;
            for (MakeupItemMetadata lightValue : list) {
                downloadTask =
                        MakeupDownloadHelper.MakeupDownloadBuilder.fromMetadata(lightValue)
                                .setDownloadKey(DownloadKey.Factory.create(lightValue.getGuid()))
                                .start();
                // Each task reports its progress to the same uiProgressListener on the Android
                // main thread.
                downloads.add(downloadTask.observe(uiProgressListener, io.reactivex.android.schedulers.AndroidSchedulers.mainThread()));
            }

            // only the last task reports to the registered UI listener
            DownloadListener uiListener = listeners.remove(guid);
            // Removing the listener means it is used only once. With an empty metadata list,
            // downloadTask stays null and the listener is dropped without being called.
            if (uiListener != null && downloadTask != null) {
                // The listener gets the Disposable of its own separate subscription, so it can
                // cancel its progress and completion callbacks on its own.
                uiListener.onSubscribe(downloadTask.observe(itemProgress -> reportProgress(uiListener, itemProgress), io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(lightValue -> notifyComplete(uiListener, lightValue),
                                uiListener::onError));
            }

            return downloads;
        }

        private static void reportProgress(DownloadListener uiListener, com.pf.common.network.DownloadState.Progress itemProgress) throws Exception {
            uiListener.onProgress(itemProgress.getProgress());
        }

        private static void notifyComplete(DownloadListener uiListener, com.pf.common.network.DownloadState.Result lightValue) throws Exception {
            uiListener.onComplete();
        }
    }

    public interface DownloadListener {
        void onComplete();

        void onProgress(double progress);

        void onSubscribe(io.reactivex.disposables.Disposable d);

        void onError(Throwable e);
    }
}

/*
 * Downloads makeup collections or single collection items and exposes each running download as a
 * DownloadHandle that callers can watch for progress and a final result. startDownload and
 * createDownload build a MakeupCollectionDownloader request.
 * CollectionDownloadTask.startDownloadTask then registers the task in a shared map keyed by GUID,
 * starts the download, writes the downloaded data into PanelDataCenter and publishes the outcome
 * through replay subjects; the map entry is removed when that chain ends. ensureDownloaded instead
 * returns a Single that checks installation state first and downloads only when needed.
 * ProgressTracker merges per-piece progress events into one averaged value for a whole collection.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap;

import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.network.DownloadHandle;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.DownloadStatus;
import com.pf.common.network.Keys;
import com.pf.common.network.TaskContext;
import com.pf.common.rx.RxObservers;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ViewHelper;
import com.pf.ymk.model.MakeupMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.MakeupCollectionDownloader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;

import io.reactivex.functions.Consumer;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.NotImplementedException;

public final class CollectionDownloader {

    /**
     * Running tasks keyed by collection or item GUID. It is a concurrent map so that
     * getActiveDownload lookups can run while download chains add and remove entries.
     */
    private static final Map<String, CollectionDownloadTask> activeDownloads = new ConcurrentHashMap<>();

    /**
     * Builds a request whose only makeup GUID is this guid, then starts it on the sub-item path:
     * events are forwarded as they arrive and the result is stored with insertSubItemAsync. A null
     * or empty guid throws before any task is registered.
     */
    public static DownloadHandle startDownload(IAPWebStoreHelper.Payload payload, String guid) {
        if (TextUtils.isEmpty(guid)) {
            throw new InvalidParameterException("guid is null or empty");
        }

        return CollectionDownloadTask.createTask(payload, guid, new MakeupCollectionDownloader.Builder()
                                                                        .withMakeupGuids(Lists.newArrayList(guid))
                                                                        .build()
        );
    }

    /**
     * Returns the registered handle for the GUID, or null when none was started or the task's
     * chain has finished and removed it.
     */
    public static DownloadHandle getActiveDownload(String guid) {
        return activeDownloads.get(guid);
    }

    public static DownloadHandle createDownload(IAPWebStoreHelper.Payload payload) {
        // Uses the whole-collection path (isSubItem false): ProgressTracker averages progress over
        // the payload's sub-items, and the result is stored with updateCollectionAsync under
        // payload.collectionGUID.
        return CollectionDownloadTask.startDownloadTask(payload, payload.collectionGUID, buildCollectionRequest(payload), false);
    }

    /**
     * Emits true at once if the collection is already installed; otherwise downloads it first.
     */
    public static Single<Boolean> ensureDownloaded(final IAPWebStoreHelper.Payload payload, final String eventId) {
        // No progress handler or scheduler is passed, so nothing observes the download's progress
        // here, and the collection type is fixed to makeup.
        return downloadIfNeeded(payload, "MakeupCollection", null, null);
    }

    public static Single<Boolean> isPanelDownloaded(String collectionGUID) {
        // The hasLook lookup is wrapped so it runs only on subscription, on whatever scheduler the
        // subscriber uses.
        return Single.fromCallable((Callable<Boolean>) () -> PanelDataCenter.hasLook(collectionGUID));
    }

    public static Single<Boolean> checkPanelReady(String collectionGUID) {
        return PanelDataCenter.checkCollectionInstalledAsync(collectionGUID);
    }

    /**
     * Only makeup collections are checked; any other type reports false.
     */
    public static Single<Boolean> checkCollectionState(String collectionGUID, String collectionType) {
        // The type must match exactly, case included, unlike the case-insensitive apiType checks
        // in buildCollectionRequest.
        if ("MakeupCollection".equals(collectionType)) {
            return checkPanelReady(collectionGUID);
        }
        return Single.just(false);
    }

    /**
     * Downloads the collection unless it is already installed.
     */
    private static Single<Boolean> downloadIfNeeded(final IAPWebStoreHelper.Payload payload,
                                               final String collectionType, final Consumer<DownloadStatus.Progress> progressHandler,
                                               Scheduler observeOnScheduler) {
        // An installed collection yields true without building a request; otherwise the result is
        // whatever downloadPanel emits. subscribeOn(io) moves the installation check off the
        // subscriber's thread.
        return checkCollectionState(payload.collectionGUID, collectionType)
                .flatMap((Boolean isReady) -> isReady ? Single.just(true) : downloadPanel(payload, progressHandler, observeOnScheduler))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());

    }

    private static SingleSource<Boolean> downloadPanel(
            final IAPWebStoreHelper.Payload payload, final Consumer<DownloadStatus.Progress> progressHandler, final Scheduler observeOnScheduler) {
        // The download is subscribed on the io scheduler; once it emits, the collection record is
        // updated whether or not the download succeeded, and applyDownloadResult supplies the
        // final flag.
        return buildCollectionRequest(payload).download(progressHandler, observeOnScheduler)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap((MakeupCollectionDownloader.DownloadResult result) -> applyDownloadResult(payload, result))
                ;
    }

    private static SingleSource applyDownloadResult(IAPWebStoreHelper.Payload payload, MakeupCollectionDownloader.DownloadResult result) throws Exception {
        // toSingleDefault waits for the update Completable to complete before emitting
        // result.isSuccess(), so a failed download still emits false after the update ran.
        return (PanelDataCenter.updateCollectionAsync(payload).toSingleDefault(result.isSuccess()));
    }

    /**
     * Sorts the payload's sub-items into three GUID lists by apiType, compared ignoring case. SKU
     * items contribute skuGUID, and makeup items contribute guid, split on whether their type
     * parses to MakeupMode.LOOKS; other apiTypes are skipped. For example, sub-items SKU s1, look
     * l1 and lipstick m1 give skuGuids [s1], lookGuids [l1] and makeupGuids [m1]. Looks then go to
     * withMakeupGuids and the other makeup items to withTemplateGuids.
     */
    private static MakeupCollectionDownloader buildCollectionRequest(IAPWebStoreHelper.Payload payload) {
        MakeupCollectionDownloader.Builder builder = new MakeupCollectionDownloader.Builder();

        List<String> lookGuids = new ArrayList<>();
        List<String> makeupGuids = new ArrayList<>();
        List<String> skuGuids = new ArrayList<>();

        for (IAPWebStoreHelper.SubItemInfo subItem : payload.subItems) {
            String apiType = subItem.apiType;
            if (IAPWebStoreHelper.ApiType.SKU.getValue().equalsIgnoreCase(apiType)) {
                skuGuids.add(subItem.skuGUID);
            } else if (IAPWebStoreHelper.ApiType.MAKEUP_ITEM.getValue().equalsIgnoreCase(apiType)) {
                String type = subItem.type;
                String guid = subItem.guid;
                if (MakeupMode.fromString(type) == MakeupMode.LOOKS) {
                    lookGuids.add(guid);
                } else {
                    makeupGuids.add(guid);
                }
            }
        }
        builder.withMakeupGuids(lookGuids)
                .withTemplateGuids(makeupGuids)
                .withSkuGuids(skuGuids);

        return builder.build();
    }

    private static void logProgress(String collectionGUID, double progress) {
    }

    @FunctionalInterface
    public interface CollectionCheck {
        void logProgress(String collectionGUID, double progress);
    }

    private final static CollectionCheck collectionChecker = CollectionDownloader::logProgress;

    /**
     * DownloadHandle over one MakeupCollectionDownloader run. The results subject replays at most
     * one value, so a subscriber that arrives after completion still gets the final result or
     * error. The progress subject replays every event, so a late progress subscriber first
     * receives all earlier events.
     */
    private static final class CollectionDownloadTask implements DownloadHandle {
        private final MakeupCollectionDownloader task;
        private final io.reactivex.subjects.Subject<DownloadStatus.Result> results;
        private final io.reactivex.subjects.Subject<DownloadStatus.Progress> progressSubject;
        /**
         * Latest overall progress, written by the download's progress callback or by
         * ProgressTracker and read by getProgress; volatile so readers on other threads see the
         * latest write.
         */
        private volatile double progress;

        private CollectionDownloadTask(MakeupCollectionDownloader task, io.reactivex.subjects.Subject<DownloadStatus.Result> results, io.reactivex.subjects.Subject<DownloadStatus.Progress> progressSubject) {
            this.task = task;
            this.results = results;
            this.progressSubject = progressSubject;
        }

        @Override
        public double getProgress() {
            return progress;
        }

        @Override
        public boolean isReady() {
            // Readiness comes from the underlying downloader, not from whether the results subject
            // has emitted.
            return task.isComplete();
        }

        @Override
        public Single<DownloadStatus.Result> observeResults() {
            // Takes the one replayed result; if results errors or completes without a value, the
            // Single errors.
            return results.firstOrError();
        }

        @Override
        public Single<DownloadStatus.Result> subscribeWith(Consumer<DownloadStatus.Progress> progressHandler) {
            // The progress subscription lives only as long as the returned Single: doFinally
            // disposes it on success, error or disposal, so the handler stops receiving events
            // once the result is delivered.
            io.reactivex.disposables.Disposable progressDisposable = createDisposable(progressHandler, null);

            //noinspection Convert2MethodRef
            return results.firstOrError()
                    .doFinally(() -> {
                        if (!progressDisposable.isDisposed()) {
                            progressDisposable.dispose();
                        }
                    });
        }

        @Override
        public Single<DownloadStatus.Result> subscribeWithScheduler(Consumer<DownloadStatus.Progress> progressHandler, Scheduler observeOnScheduler) {
            // Same as subscribeWith, except that progress events are observed on
            // observeOnScheduler when it is non-null.
            io.reactivex.disposables.Disposable progressDisposable = createDisposable(progressHandler, observeOnScheduler);

            //noinspection Convert2MethodRef
            return results.firstOrError()
                    .doFinally(() -> {
                        if (!progressDisposable.isDisposed()) {
                            progressDisposable.dispose();
                        }
                    });
        }

        private io.reactivex.disposables.Disposable createDisposable(Consumer<DownloadStatus.Progress> progressHandler, Scheduler observeOnScheduler) {
            // Starts as an already-disposed placeholder, so a null handler returns a disposable
            // that the doFinally check skips.
            io.reactivex.disposables.Disposable progressDisposable = io.reactivex.disposables.Disposables.disposed();

            if (progressHandler != null) {
                // Progress stream errors go to RxSchedulers.ERROR_HANDLER instead of the result
                // Single.
                progressDisposable = ((observeOnScheduler != null) ? progressSubject.observeOn(observeOnScheduler) : progressSubject)
                        .subscribe(progressHandler::accept, RxSchedulers.ERROR_HANDLER);
            }
            return progressDisposable;
        }

        /**
         * Blocking retrieval is not supported for makeup collections.
         *
         * @throws NotImplementedException unconditionally
         */
        @Override
        public ListenableFuture<DownloadStatus.Result> toFuture(TaskContext logActivity) {
            throw new NotImplementedException("Didn't support toFuture in makeup collection download, use toSingle instead.");
        }

        private static DownloadHandle createTask(IAPWebStoreHelper.Payload payload, String collectionGUID, MakeupCollectionDownloader downloader) {
            // Always passes isSubItem true, so single-item downloads skip ProgressTracker and use
            // insertSubItemAsync.
            return startDownloadTask(payload, collectionGUID, downloader, true);
        }

        private static DownloadHandle startDownloadTask(IAPWebStoreHelper.Payload payload, String collectionGUID, MakeupCollectionDownloader downloader, boolean isSubItem) {
            // Both subjects are serialized so that emissions from download callbacks on different
            // threads are delivered one at a time.
            io.reactivex.subjects.Subject<DownloadStatus.Result> results = ReplaySubject.<DownloadStatus.Result>createWithSize(1).toSerialized();
            io.reactivex.subjects.Subject<DownloadStatus.Progress> progressSubject = ReplaySubject.<DownloadStatus.Progress>create().toSerialized();

            CollectionDownloadTask task = new CollectionDownloadTask(downloader, results, progressSubject);
            // Registered before the download starts, so getActiveDownload sees it at once. A
            // second download for the same GUID replaces the entry, and remove(key, task) later
            // removes only the entry that still maps to this task.
            activeDownloads.put(collectionGUID, task);

            // Whole collections route events through ProgressTracker for averaging. Sub-item
            // downloads copy each event's progress into task.progress and forward the event
            // unchanged.
            downloader.download(!isSubItem ? (Consumer<DownloadStatus.Progress>) new ProgressTracker(payload, progressSubject, task) : progressEvent -> {
                task.progress = progressEvent.getProgress();
                progressSubject.onNext(progressEvent);
            }, null)
                    .doOnSuccess(result -> {
                                // A result with success false becomes DownloadFailedException,
                                // which skips the PanelDataCenter step and reaches results through
                                // doOnError.
                                if (!result.isSuccess()) {
                                    throw new YMKNetworkAPI.DownloadFailedException();
                                }
                            }
                    )
                    .flatMap((MakeupCollectionDownloader.DownloadResult result) -> {
                                // Collections update the whole collection record, while sub-items
                                // are inserted under collectionGUID; toSingleDefault passes the
                                // download result on once the Completable completes.
                                if (!isSubItem) {
                                    return PanelDataCenter.updateCollectionAsync(payload).toSingleDefault(result);
                                }
                                return PanelDataCenter.insertSubItemAsync(payload, collectionGUID).toSingleDefault(result);
                            }
                    )
                    .doFinally(() ->
                            activeDownloads.remove(collectionGUID, task)
                    )
                    .doOnSuccess(result -> {
                        // The complete report of the first download item becomes the handle's
                        // result. onComplete follows onNext so the stream ends after the single
                        // value.
                        results.onNext((DownloadStatus.Result) result.getDownloadItemInfos().get(0).getCompleteReport());
                        results.onComplete();
                    })
                    .doOnError(results::onError)
                    .subscribe(RxObservers.create());

            return task;
        }
    }

    /**
     * Averages progress over a collection's pieces. The map is seeded with every SKU and
     * makeup-item GUID at 0, so events for other GUIDs are ignored. lock guards the plain HashMap
     * against concurrent events.
     */
    private static final class ProgressTracker implements Consumer {
        private final Map<String, Double> pieceProgress = new HashMap<>();
        private final Object lock = new Object();
        private final io.reactivex.subjects.Subject<DownloadStatus.Progress> progressSubject;
        private final Keys.Key downloadKey;
        private final CollectionDownloadTask owner;

        private ProgressTracker(IAPWebStoreHelper.Payload payload, io.reactivex.subjects.Subject<DownloadStatus.Progress> progressSubject, CollectionDownloadTask owner) {
            this.progressSubject = ViewHelper.checkNotNull(progressSubject);
            this.downloadKey = DownloadKey.GuidKey.of(payload.collectionGUID);
            this.owner = owner;

            for (IAPWebStoreHelper.SubItemInfo subItem : payload.subItems) {
                String apiType = subItem.apiType;
                if (IAPWebStoreHelper.ApiType.SKU.getValue().equalsIgnoreCase(apiType)) {
                    pieceProgress.put(subItem.skuGUID, 0D);
                } else if (IAPWebStoreHelper.ApiType.MAKEUP_ITEM.getValue().equalsIgnoreCase(apiType)) {
                    pieceProgress.put(subItem.guid, 0D);
                }
            }
        }

        @Override
        public void accept(Object o) throws Exception {
            // Bridges the raw Consumer to the typed overload; an argument that is not a
            // DownloadStatus.Progress throws ClassCastException.
            accept((DownloadStatus.Progress) o);
        }

        public void accept(DownloadStatus.Progress event) {
            // Each event key must be a GuidKey; its GUID selects the piece whose progress is
            // replaced.
            DownloadKey.GuidKey key = (DownloadKey.GuidKey) event.getKey();
            synchronized (lock) {
                if (pieceProgress.containsKey(key.getGuid())) {
                    pieceProgress.put(key.getGuid(), event.getProgress());
                    // Both the handle's progress field and the emitted event get the average
                    // computed while the lock is held.
                    owner.progress = computeAverage();
                    emitProgress(computeAverage());
                }
            }
        }

        private void emitProgress(double progress) {
            // Emitted events carry the collection's key rather than the key of the piece that
            // changed.
            progressSubject.onNext(new DownloadStatus.Progress(downloadKey, progress));
        }

        /**
         * Sums piece progress and divides by the piece count, returning 1.0 once the sum reaches
         * the count. For example, pieces at 1.0, 0.5 and 0 give 1.5 / 3 = 0.5. An empty map gives
         * 0 >= 0, so it returns 1.0 without dividing by zero.
         */
        private double computeAverage() {
            double count = 0;
            for (Double val : pieceProgress.values()) {
                count += val;
            }

            if (count >= pieceProgress.size())
                return 1.0d;

            return count / pieceProgress.size();
        }
    }
}

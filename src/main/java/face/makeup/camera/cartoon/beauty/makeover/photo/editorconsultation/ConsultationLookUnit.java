/*
 * Downloads the brand's look items one at a time and reports progress per look through the
 * consultation callback. Look ids are read from the brand setting when the unit is constructed, so
 * the count and the download use the same list. downloadLooks fetches metadata for all ids, then
 * fetchLooks starts each download and blocks on it in turn. The resulting Completable calls
 * onComplete on success and delivers its terminal event on the Android main thread.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation;

import android.app.Activity;

import com.google.common.collect.Lists;
import com.pf.common.concurrent.NamedThreadFactoryBuilder;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.CollectionUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MakeupItemMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types.CategoryType;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.MakeupDownloadHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public final class ConsultationLookUnit {

    /**
     * Static, so every ConsultationLookUnit instance shares this single named background thread
     * for metadata fetching.
     */
    private static final Scheduler backgroundScheduler = io.reactivex.schedulers.Schedulers.from(Executors.newSingleThreadExecutor(new NamedThreadFactoryBuilder().setName("ConsultationLookUnitthread").setPriority(0).build()));

    private final List<String> lookIds;

    public ConsultationLookUnit() {
        this.lookIds = ConsultationModeUnit.getBrandSetting().getLookIds();
    }

    public Single<Integer> getLookDownloadCount() {
        ConsultationModeUnit.log("Test_Log", "start consultation look get download count single");
        // The count is the number of look ids, e.g. 5 ids give 5; downloadLooks calls onProgress
        // once per fetched metadata item.
        return Single.just(lookIds.size());
    }

    io.reactivex.Completable downloadLooks(Activity owner, final ConsultationModeUnit.ConsultationCallback consultationCallback) {
        ConsultationModeUnit.log("Test_Log", "start downloadLook");

        // With no ids nothing is fetched, and the Completable completes without calling onComplete
        // on the callback.
        if (CollectionUtils.isEmpty(lookIds)) {
            return io.reactivex.Completable.complete();
        }

        // subscribeOn puts the metadata fetch on the background thread, and observeOn(computation)
        // runs fetchLooks and its blocking waits on the computation pool. ignoreElement drops the
        // list, so only completion or error remains.
        return new NetworkCache.MetadataFetcher(lookIds).fetch()
                .observeOn(io.reactivex.schedulers.Schedulers.computation()).subscribeOn(backgroundScheduler)
                .flatMap(makeupItemMetadata -> fetchLooks(consultationCallback, makeupItemMetadata))
                .ignoreElement()
                .doOnError(ConsultationLookUnit::logLookDownloadError)
                .doOnComplete(() -> logLookDownloadComplete(consultationCallback))
                        .observeOn(AndroidSchedulers.mainThread());


    }

    private static SingleSource fetchLooks(ConsultationModeUnit.ConsultationCallback consultationCallback, List makeupItemMetadata) throws Exception {

        List<com.pf.common.network.DownloadTask.Result> reversed = new ArrayList<>();

        // Metadata is walked in reverse order. Each download is started and then awaited with get,
        // so downloads run strictly one after another. A failing get throws, which ends the chain
        // with an error.
        for (Object item : Lists.reverse(makeupItemMetadata)) {
            MakeupItemMetadata metadata = (MakeupItemMetadata) item;

            // setReplaceExisting overwrites an earlier download of the same look, and the look's
            // guid serves as the download key.
            com.pf.common.network.DownloadTask.Result task = (com.pf.common.network.DownloadTask.Result) MakeupDownloadHelper.MakeupDownloadBuilder.fromMetadata(metadata)
                    .setCategoryId(CategoryType.toCategoryId(CategoryType.LOOKS))
                    .setReplaceExisting(true)
                    .setDownloadKey(DownloadKey.Guid.of(metadata.getGuid()))
                    .setAutoRegister()
                    .setPriority(NetworkTaskManager.TaskPriority.HIGH)
                    .start().getFuture().get();

            consultationCallback.onProgress();
            ConsultationModeUnit.log("Test_Log", "downloadLook complete:" + task.getFile());
            reversed.add(task);

        }
        // The list only gives flatMap a value to return; ignoreElement discards it.
        return Single.just((Object) reversed);
    }

    private static void logLookDownloadError(Throwable t) throws Exception {
        ConsultationModeUnit.log("Test_Log", "downloadLook all failed", t);
    }

    private static void logLookDownloadComplete(ConsultationModeUnit.ConsultationCallback consultationCallback) throws Exception {
        // onComplete runs only on success, before the final log; on error the callback is not
        // notified.
        consultationCallback.onComplete();
        ConsultationModeUnit.log("Test_Log", "downloadLook all complete");
    }
}

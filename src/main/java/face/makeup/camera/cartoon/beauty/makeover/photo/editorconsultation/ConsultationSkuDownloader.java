/*
 * Fetches consultation makeup SKU metadata from the server once per instance, then uses it to
 * count, check and download SKUs for each configured language. A category query feeds a SKU check
 * query, which then feeds a metadata request. The resulting per-language map is wrapped in a
 * cached Single held in an atomic field, so the count, the update check and the download all share
 * one network run and its outcome. A template-not-found error is treated as "no SKUs" everywhere,
 * while any other error fails the caller. Downloads walk a queue of language codes one at a time
 * on the IO scheduler.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation;

import android.app.Activity;

import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ExceptionHelper;
import com.pf.common.utility.StringUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CategoryResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.SkuCheckResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuTaskResult;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.vendor.VendorLabel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AppIdentity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.SkuDownloader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.BooleanSupplier;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NoticeCacheBuilder;

public final class ConsultationSkuDownloader {
    /**
     * Lazily holds the shared status Single; once set, it is returned for the rest of this
     * instance's life, so a cached failure is replayed rather than retried.
     */
    private final AtomicReference<Single<SkuTaskResult<Map<String, Collection<SkuMetadata>>>>>
            skuStatusCache = new AtomicReference<>();

    SingleSource<Boolean> isSkuUpdateNeeded() {
        return checkSkuNeedsDownload();
    }

    /**
     * Counts every metadata entry across all languages without removing duplicates. For example, 3
     * entries for one language and 2 for another give 5, and a template-not-found result gives 0.
     */
    Single<Integer> countSkuDownloads() {
        ConsultationModeUnit.log("Test_Log", "start create consultation sku get download count single");
        return getSkuStatusSingle()
                .map(ConsultationSkuDownloader::collectSkuMetadata)
                .map(Collection::size);
    }

    /**
     * Flattens the per-language map into one list, or rethrows the stored error so the Single
     * fails; only TemplateNotFoundException is turned into an empty list.
     */
    private static Collection collectSkuMetadata(final SkuTaskResult<Map<String, Collection<SkuMetadata>>> result)
            throws Exception {
        ConsultationModeUnit.log("Test_Log", "finish get sku metadata");
        if (result.isPresent()) {
            ConsultationModeUnit.log("Test_Log", "finish get sku metadata, success");
            Collection<SkuMetadata> skuMetadata = new ArrayList<>();
            for (Collection<SkuMetadata> metadata : result.get().values()) {
                skuMetadata.addAll(metadata);
            }
            return skuMetadata;
        } else {
            if (!(result.getError() instanceof YMKNetworkAPI.TemplateNotFoundException)) {
                ConsultationModeUnit.log("Test_Log", "finish get sku metadata, failed");
                throw ExceptionHelper.toException(result.getError());
            } else {
                ConsultationModeUnit.log("Test_Log", "No sku in server, return empty list");
                return Collections.emptyList();
            }
        }
    }

    /**
     * Downloads SKUs for every configured language in sequence; with no language codes it
     * completes at once without touching the network. The first language that fails ends the whole
     * chain with that error, and later languages still in the queue are not attempted.
     */
    Completable downloadSkus(final Activity activity,
                            final ConsultationModeUnit.DownloadListener listener) {
        final Collection<String> languageCodes = ConsultationModeUnit.getLanguageCodes();
        ConsultationModeUnit.log("Test_Log", "start download sku");
        if (CollectionUtils.isEmpty(languageCodes)) {
            return Completable.complete();
        } else {
            // Example: for codes en and ja, round one polls en and downloads it; the queue still
            // holds ja, so repeatUntil resubscribes. Round two polls ja, the queue is now empty
            // and the chain completes, and toList().ignoreElement() drops the emitted queues.
            final Queue<String> queue = new ConcurrentLinkedQueue<>(languageCodes);
            // Downloads one language per round until the queue is drained.
            return Single.fromCallable(() -> queue)
                    .flatMap(queue1 -> downloadSkuQueue(activity, listener, queue1))
                    .repeatUntil(queue::isEmpty)
                    .toList()
                    .ignoreElement()
                    .subscribeOn(Schedulers.io())
                    .doOnError(ConsultationSkuDownloader::logSkuDownloadFailure)
                    .doFinally(ConsultationSkuDownloader::logSkuDownloadEnd);
        }
    }

    /**
     * Polls and downloads one language, then emits the same queue so repeatUntil can test whether
     * it is empty.
     */
    private SingleSource<Queue<String>> downloadSkuQueue(final Activity activity,
                                      final ConsultationModeUnit.DownloadListener listener,
                                      final Queue<String> queue) throws Exception {
        return downloadNextSkuLanguage(activity, listener, queue).toSingleDefault(queue);
    }

    private static void logSkuDownloadFailure(Throwable e) throws Exception {
        ConsultationModeUnit.log("Test_Log", "download sku failed", e);
    }

    private static void logSkuDownloadEnd() throws Exception {
        ConsultationModeUnit.log("Test_Log", "download sku end");
    }

    /**
     * Takes the next code off the queue; a null from an empty queue, or an empty code, completes
     * without a download. Otherwise it waits for the shared status result before downloading that
     * language.
     */
    private Completable downloadNextSkuLanguage(final Activity activity,
                                               final ConsultationModeUnit.DownloadListener listener,
                                               final Queue<String> queue) {
        final String languageCode = queue.poll();
        if (StringUtils.isNullOrEmpty(languageCode)) {
            return Completable.complete();
        } else {
            return getSkuStatusSingle()
                    .flatMapCompletable(result -> downloadSkuInLanguage(languageCode, activity, listener, result));
        }
    }

    /**
     * Applies the same error rule as collectSkuMetadata: errors other than template-not-found are
     * rethrown and fail the download. A missing or empty entry for the language, including the
     * template-not-found case, completes with nothing to do.
     */
    private static CompletableSource downloadSkuInLanguage(String languageCode,
                                                    final Activity activity,
                                                    final ConsultationModeUnit.DownloadListener listener,
                                                    final SkuTaskResult<Map<String, Collection<SkuMetadata>>>
                                                            result) throws Exception {
        if (!result.isPresent() && !(result.getError() instanceof YMKNetworkAPI.TemplateNotFoundException)) {
            throw ExceptionHelper.toException(result.getError());
        }
        final Collection<SkuMetadata> skuMetadata = result.isPresent() ? result.get().get(languageCode) : null;
        if (CollectionUtils.isEmpty(skuMetadata)) {
            return Completable.complete();
        } else {
            final SkuDownloader.LanguageSkuDownloader downloader
                    = new SkuDownloader.LanguageSkuDownloader(activity, languageCode, skuMetadata);
            ConsultationModeUnit.log("Test_Log", "start download sku in language " + languageCode);
            // Completable.fromFuture blocks the subscribing thread until the downloader's future
            // finishes; downloadSkus subscribes on the IO scheduler, so that wait stays off the
            // caller's thread.
            return Completable.fromFuture(downloader.download(false, listener));
        }
    }

    /**
     * Static and independent of the cached status: asks SkuManager3 to update consultation SKUs
     * for the current language codes and country code.
     */
    static Completable updateSkuMetadata() {
        return SkuManager3.getInstance().updateConsultationSku(ConsultationModeUnit.getLanguageCodes(), AppIdentity.getCountryCode());
    }

    private Single<SkuTaskResult<Map<String, Collection<SkuMetadata>>>> getSkuStatusSingle() {
        // compareAndSet keeps the first stored Single if two threads race, so every caller
        // receives the same instance.
        skuStatusCache.compareAndSet(null, createSkuStatusSingle());
        return skuStatusCache.get();
    }

    /**
     * Chains the category query, the SKU check query and the metadata request. cache() makes the
     * chain run once on first subscription and replay its value or error to every later
     * subscriber.
     */
    private static Single<SkuTaskResult<Map<String, Collection<SkuMetadata>>>> createSkuStatusSingle() {
        ConsultationModeUnit.log("Test_Log", "get status for checking sku status");
        return new NoticeCacheBuilder()
                .query()
                .flatMap(ConsultationSkuDownloader::checkSkuUpdatesOnServer)
                .cache();
    }

    /**
     * Uses the category response's SKU check key for the check query; once that query emits, the
     * metadata request runs with the same category response.
     */
    private static SingleSource checkSkuUpdatesOnServer(final CategoryResponse response)
            throws Exception {
        ConsultationModeUnit.log("Test_Log", "finish get status from server, call  initConsultationSku to check sku update data");
        return new NetworkCache.SkuCheckQuery(response.getSkuCheckKey())
                .query()
                .flatMap(
                        skuCheckResponse -> applySkuUpdate(response, skuCheckResponse));
    }

    /**
     * Requests the per-language metadata map for the current language codes, based on the category
     * response; callers read the result through isPresent, get and getError.
     */
    private static SingleSource applySkuUpdate(final CategoryResponse response,
                                           final SkuCheckResponse skuCheckResponse) throws Exception {
        return SkuManager3.getInstance()
                .requestSkuMetadataMap(response, ConsultationModeUnit.getLanguageCodes());
    }


    /**
     * Waits for the shared status Single but does not read its value, so the local check runs only
     * after the server request completes. A failure of that request fails this Single too.
     */
    private SingleSource<Boolean> checkSkuNeedsDownload() {
        return getSkuStatusSingle()
                .map(new Function<SkuTaskResult<Map<String, Collection<SkuMetadata>>>, Boolean>() {
                    @Override
                    public Boolean apply(SkuTaskResult<Map<String, Collection<SkuMetadata>>> result)
                            throws Exception {
                        // A download is needed when the vendor info is missing or any language has no sku.
                        return !VendorLabel
                                .hasVendorInfo(DatabaseAccessor.getReadableDatabase3())
                                || anyLanguageMissing();
                    }

                    // Returns true at the first language whose local SKU list for the feature
                    // types is empty; an empty language list yields false.
                    boolean anyLanguageMissing() {
                        final Collection<String> languageCodes = ConsultationModeUnit.getLanguageCodes();
                        for (String languageCode : languageCodes) {
                            if (CollectionUtils.isEmpty(
                                    SkuManager.getSkuMetadataList(
                                            SkuManager3.getFeatureTypeNames(), languageCode))) {
                                return true;
                            }
                        }
                        return false;
                    }
                });
    }
}

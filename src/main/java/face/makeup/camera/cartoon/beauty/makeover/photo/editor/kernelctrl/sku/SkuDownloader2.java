/*
 * Builds, at construction, one reactive chain that requests SKU metadata for a category. It then
 * saves status caches and the language preference, downloads series logos, and hands the SKUs to
 * the manager for a metadata download. Callers subscribe to the observable field. cancel sets a
 * flag and cancels the underlying RequestSkuTask. While the chain runs, updateSkus records the
 * GUIDs of the SKUs found, which getSkuNames then exposes.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku;

import com.google.common.collect.Collections2;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CategoryResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ProductItemInfoUnit;

import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CancellationException;

/**
 * Task to download SKUs.
 */
final class SkuDownloader2 implements Cancellable
{
    private final SkuManager3 manager;
    private final RequestSkuTask request;
    /**
     * Built once in the constructor from request and shared by every subscriber of this
     * downloader.
     */
    final Observable<SkuTaskResult<String>> observable;
    private final SkuRequestOptions options;
    private final CategoryResponse statusSource;
    /**
     * volatile so a cancel made on one thread is seen by isCancelled on another.
     */
    private volatile boolean cancelled;
    /**
     * Stays empty until a successful metadata query reaches updateSkus.
     */
    private Collection<String> skuNames = Collections.emptyList();

    SkuDownloader2(SkuManager3 manager, CategoryResponse statusSource, SkuRequestOptions options, boolean forceRefresh)
    {
        this.manager = manager;

        request = createSkuRequest(statusSource, options, forceRefresh);

        observable = buildObservable();
        this.options = options;
        this.statusSource = statusSource;
    }

    void updateSkus(Collection<SkuMetadata> skus)
    {
        // Collections2.transform returns a lazy view, so each read maps the GUIDs again and
        // reflects later changes to skus.
        skuNames = Collections2.transform(skus, SkuMetadata::getSkuGuid);
    }

    public void cancel()
    {
        // Once the flag is set, repeat calls skip request.cancel.
        if (!cancelled)
        {
            cancelled = true;
            request.cancel();
        }
    }

    Collection<String> getSkuNames()
    {
        return skuNames;
    }

    @Override
    public boolean isCancelled()
    {
        return cancelled;
    }

    private static RequestSkuTask createSkuRequest(CategoryResponse statusSource, SkuRequestOptions options, boolean forceRefresh)
    {
        return RequestSkuTask.create(statusSource, options.requestId, forceRefresh, options.sourceTag);
    }

    private Observable<SkuTaskResult<String>> buildObservable()
    {
        Observable<SkuTaskResult<String>> observable;

        observable = buildDownloadObservable(request);

        return observable;
    }

    private Observable<SkuTaskResult<String>> buildDownloadObservable(RequestSkuTask task)
    {
        Log.debug("SkuManager", " create download generic sku observable");

        // The steps run in order: the metadata request on downloadScheduler, the finishQuery side
        // effects, then downloadSeriesLogo for each result in sequence.
        return task.requestSkuMetadata(SkuManager3.downloadScheduler)
                   .map(this::finishQuery)
                   .toObservable()
                   .concatMap(result -> downloadSeriesLogo(task, result));
    }

    private SkuTaskResult finishQuery(SkuTaskResult result) throws Exception
    {
        // Status caches are saved and the language preference is set to the single requestId
        // before the result passes through unchanged.
        SkuMetadataQuery.updateStatusCache(statusSource);

        SkuManager.setSkuPreference(new LanguageFilter(Collections.singleton(options.requestId)));

        return result;
    }

    private ObservableSource downloadSeriesLogo(RequestSkuTask task, SkuTaskResult result) throws Exception
    {
        // A failed query is turned into a result that carries the error, not an error signal, so
        // subscribers see it through onNext.
        if (!result.isPresent())
        {
            Log.debug("SkuManager", " query skumetadata failed, return error");
            return Observable.just(new SkuTaskResult(result.getError()));
        }
        else
        {
            // When the manager flag is set, the chain ends with a CancellationException result and
            // skips both the logo and the metadata downloads.
            if (manager.genericDownloadAllowed.get())
            {
                Log.debug("SkuManager", " query skumetadata failed, return error");
                return Observable.just(new SkuTaskResult(new CancellationException()));
            }

            RequestSkuTask.SkuBundle bundle = (RequestSkuTask.SkuBundle) result.get();

            // The GUIDs are recorded before the logos download, so getSkuNames reflects this
            // bundle while the rest runs. Logo errors are swallowed, then
            // manager.downloadSkuMetadata runs with the options keyed to the config's account id.
            updateSkus(bundle.skus);

            Log.debug("SkuManager", "begin download sku series logo");

            //noinspection Convert2MethodRef
            return ProductItemInfoUnit.downloadSkuSeriesLogos(bundle.skus)
                                   .onErrorResumeNext(e -> emptyOnError(e))
                                   .doOnComplete(() -> logDownloadFinish())
                                   .andThen(manager.downloadSkuMetadata(bundle.skus,
                                                SkuRequestOptions.withRequestId(options, task.config.accountId),
                                                true));
        }
    }

    private static CompletableSource emptyOnError(Throwable e) throws Exception
    {
        // The error is dropped and the step completes normally, so the andThen metadata download
        // still follows.
        return io.reactivex.Completable.complete();
    }

    private static void logDownloadFinish() throws Exception
    {
        Log.debug("SkuManager", "download sku series logo finish");
    }
}

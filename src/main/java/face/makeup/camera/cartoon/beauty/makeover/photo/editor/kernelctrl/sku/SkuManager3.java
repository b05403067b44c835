package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku;

import android.app.Activity;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;

import com.cyberlink.beautycircle.model.Sku;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.pf.common.base.ViewHelper;
import com.pf.common.concurrent.ThreadFactoryBuilder;
import com.pf.common.concurrent.ThreadUtils;
import com.pf.common.debug.NotAnError;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.rx.RxHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtil;
import com.pf.common.utility.LocaleUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKDbTransaction;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.CursorHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.PatternDaos;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug.DebugTrace;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.TestConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CategoryResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.GetReplacedECLinkResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.StoreSettingResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.dao.SkuCacheDAO;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.dao.SkuMetadataDAO;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.setting.BuildMode;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.SkuTemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.TemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuMetadataQueryHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuEntry;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AppIdentity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.BooleanSupplier;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.CompletableSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NoticeCacheBuilder;

/**
 * Class for Sku related operations. (Download, load, query, etc.)
 */
public final class SkuManager3 {
    /**
     * Sentinel for "no SKU": isNoSku compares by identity, and getSku returns this object for an
     * empty id, the "NO_SKU_ID" id or an id missing from the current cache.
     */
    public static final SkuMetadata noSkuMetadata = new SkuMetadata("NO_SKU_ID");

    /**
     * Built-in marker that lookups return when nothing matches, such as getSkuMetadata(type, item,
     * list) and the repository's findSkuMetadata; clearAll skips deleting files for ids that
     * resolve to it, and isPerfectSku compares by identity.
     */
    public static final SkuMetadata perfectMetadata = new SkuMetadata("Perfect");

    public static final SkuMetadata skuSetMetadata = new SkuMetadata("SKU_SET_SKU_ID");

    /**
     * Single background thread used as the default scheduler for metadata requests and for
     * downloadSkuMetadata; downloadSkuByGuids passes Schedulers.io instead, so deeplink downloads
     * do not wait behind this thread.
     */
    static final Scheduler downloadScheduler = Schedulers.from(
            Executors.newSingleThreadExecutor(
                    new ThreadFactoryBuilder().setName("SkuManagerThread").setPriority(Process.THREAD_PRIORITY_BACKGROUND).build()
            )
    );

    /**
     * Held while downloadQueue is drained and refilled and while boostedSkuIds is read and
     * changed, so a task submitted in downloadAndProcessMetadata cannot be queued in the middle of
     * a drain in boostSkuDownloadPriority, cancelAllDownloads or the generic-flow cleanup.
     */
    private static final Object syncLock = new Object();
    // Dedicated queue for the unzip executor
    private static final BlockingQueue<Runnable> downloadQueue = new PriorityBlockingQueue<>();
    // Single thread pool, so one sku is processed at a time
    private static final Executor unzipExecutor = new ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            downloadQueue,
            new ThreadFactoryBuilder()
                    .setName("SkuManagerUnzipThread")
                    .setPriority(Process.THREAD_PRIORITY_BACKGROUND)
                    .build()
    );
    /**
     * Used when the test configuration does not ask for download toasts, so the download pipeline
     * can call onSkusQueued and onSkuDownloaded without a null check on the chosen callback.
     */
    private static final SkuCallback noOpCallback = new SkuCallback() {
        @Override
        void onSkusQueued(Collection<SkuMetadata> metadatas) {
        }

        @Override
        void onSkuDownloaded(String skuGuid) {
        }
    };
    /**
     * Registered by callers through getLifecycleCallbacks; DownloadProgressReporter shows its
     * toast only while this tracker reports a resumed activity.
     */
    static final ForegroundTracker lifecycleCallbacks = new ForegroundTracker();

    /**
     * Passed as the secret ids of the SKU tree request when options.refresh is set; plain
     * ArrayList, so additions and that read are not synchronized with each other.
     */
    final List<String> extraSkuIds = new ArrayList<>();
    private final Object languageLock = new Object();
    private final Object skuReadyLock = new Object();
    /**
     * Holds the running generic download flow: initGenericSku sets it with compareAndSet so only
     * the first caller starts one, finishGenericSkuFlow clears it, and while it is held and
     * cancelled, deeplink downloads and their processing abort with CancellationException.
     */
    private AtomicReference<SkuDownloader2> genericSkuDownloader = new AtomicReference<>();
    private final AtomicReference<SkuCallback> skuCallback = new AtomicReference<>();
    /**
     * Ids whose boost was asked for while no queued task matched; downloadAndProcessMetadata
     * removes the id when it submits that SKU and uses HIGH priority instead of the requested one.
     */
    final Set<String> boostedSkuIds = new CopyOnWriteArraySet<>();
    /**
     * Guarded by the instance monitor through the synchronized setSkuUri and getSkuUri.
     */
    private final Map<String, URI> uriByKey = new HashMap<>();
    // Key: country, value: { Key: sku guid, value: list ECLinkItem }
    private final Map<String, Map<String, List<GetReplacedECLinkResponse.ECLinkItem>>> ecLinkMap = new HashMap<>();

    /**
     * Maps each Sku.SkuId's exSkuId to its numeric id; written only through setProductPreviewIds,
     * which replaces the whole content.
     */
    private final Map<String, Long> productPreviewIds = new HashMap<>();

    /**
     * Shared by every local load: createQueueSource offers one NORMAL request per feature type
     * name, loadLocalSku polls it, moveToFront swaps an entry for a HIGH one, and the generic-flow
     * cleanup removes the generic SKU names.
     */
    private final Queue<PrioritizedSkuRequest> loadQueue = new PriorityBlockingQueue<>();
    /**
     * Carries the ready flag of the current local load; clearAll and setLanguageAndReset replace
     * it with a fresh state, and buildLocalLoad marks the state it captured, so a load that
     * finishes after a reset cannot mark the new state ready.
     */
    private final AtomicReference<LocalLoadState> localLoadState = new AtomicReference<>(new LocalLoadState());
    /**
     * Cached Completable of the local load that initLocalSkus shares between callers; null means
     * no load is held, so the next initLocalSkus builds one.
     */
    private final AtomicReference<Completable> localLoadCompletable = new AtomicReference<>();
    /**
     * ReplaySubject so a waiter that subscribes late still sees events already reported; clearAll
     * swaps in a new subject and completes the old one, which also ends every wait still running
     * on it.
     */
    private final AtomicReference<Subject<SkuIdEvent>> localLoadSubject =
            new AtomicReference<>(ReplaySubject.<SkuIdEvent>create().toSerialized());
    /**
     * initGenericSku starts a generic flow only while this is false; blockDownloadGenericSku sets
     * it true and allowDownloadGenericSku sets it false.
     */
    AtomicBoolean genericDownloadAllowed = new AtomicBoolean(false);
    /**
     * When true, initGenericSku, downloadSkuByGuids, downloadSkuMetadata and the local load return
     * CancellationException results instead of working.
     */
    private final AtomicBoolean skuDownloadBlocked = new AtomicBoolean(false);
    /**
     * CompletableSubject of the running generic flow, completed by finishGenericSkuFlow;
     * genericSkuCompletable waits on it, and treats null as already complete.
     */
    private final AtomicReference<Completable> genericCompletable = new AtomicReference<>();
    private final Map<String, List<String>> skuIdsByKey = new ConcurrentHashMap<>();
    private final SkuCacheManager cacheManager = new SkuCacheManager(this);
    /**
     * Guarded by languageLock; set once by setLanguageSetting, or defaulted to
     * SkuSeriesHolder.EMPTY by the first query that finds it null.
     */
    private SkuSeriesHolder languageSetting;
    private String currentCountry;
    /**
     * Source of the hide list read by isHiddenSku and isHiddenItem; starts as an empty response
     * until setSkuInfoResponse replaces it.
     */
    private StoreSettingResponse skuInfoResponse = new StoreSettingResponse();

    public static SkuManager3 getInstance() {
        // The holder class is initialised on first access, so the single instance is created
        // lazily and the JVM's class initialisation keeps that creation to one.
        return InstanceHolder.instance;
    }

    private SkuManager3() {
    }

    /**
     * Names of every FeatureType except UNDEFINED, in enum order; createQueueSource uses these
     * names as the request ids of the local load queue.
     */
    public static List<String> getFeatureTypeNames() {
        List<String> nameList = new ArrayList<>();
        for (SkuBeautyMode.FeatureType type : SkuBeautyMode.FeatureType.values()) {
            if (type != SkuBeautyMode.FeatureType.UNDEFINED) {
                nameList.add(type.toString());
            }
        }
        return nameList;
    }

    /**
     * True when the SKU's time window excludes now. Example: start 1000, end 2000, now 2500 gives
     * endTime < now, so true; ignoreDate or a blocked-now mode (secret build, brand mode, or the
     * test bypass flag) makes it false whatever the dates.
     */
    static boolean isOutOfDate(SkuMetadata metadata, boolean ignoreDate) {
        long now = System.currentTimeMillis();
        long startTime = metadata.getStartTime();
        long endTime = metadata.getEndTime();
        return !ignoreDate && !isSkuDownloadBlockedNow() && (startTime > now || endTime < now);
    }

    /**
     * An empty list means no restriction and allows every SKU; otherwise one supported sub type is
     * enough.
     */
    public static boolean isSkuAllowedForTypes(SkuMetadata metadata, Collection<ItemSubType> subTypes) {
        if (subTypes.isEmpty()) {
            return true;
        }
        for (ItemSubType subType : subTypes) {
            if (SkuTemplateUtils.supportsSubType(metadata, subType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first call wins; later calls only log a NotAnError with its stack and keep the earlier
     * value.
     */
    public void setLanguageSetting(SkuSeriesHolder keyLanguages) {
        synchronized (languageLock) {
            if (languageSetting == null) {
                languageSetting = ViewHelper.checkNotNull(keyLanguages);
            } else {
                ConsultationModeUnit.logThrowable("SkuManager", "Should not set languageSetting twice", new NotAnError());
            }
        }
    }

    /**
     * Defaults the setting to EMPTY before any query; when the setting holds a single series and
     * exactly one key language is given that SkuManager.isSkuAllowed rejects, the whole memory
     * cache is reset.
     */
    private void ensureLanguageSetting(Collection<String> keyLanguages) {
        synchronized (languageLock) {
            if (languageSetting == null) {
                ConsultationModeUnit.log("SkuManager", "language is empty, set to default setting before query or download");
                languageSetting = SkuSeriesHolder.EMPTY;
            }
            if (!languageSetting.hasMultipleSkus() &&
                    !CollectionUtils.isEmpty(keyLanguages) &&
                    keyLanguages.size() == 1 &&
                    !SkuManager.isSkuAllowed(keyLanguages)) {
                resetMemoryCache();
            }
        }
    }

    /**
     * Also defaults a null setting to EMPTY; callers pass the negation of the result into
     * RequestSkuTask and SkuDownloader2.
     */
    private boolean isLanguageReady() {
        synchronized (languageLock) {
            if (languageSetting == null) {
                ConsultationModeUnit.log("SkuManager", "language is empty, set to default setting before query or download");
                languageSetting = SkuSeriesHolder.EMPTY;
            }
            return languageSetting.hasMultipleSkus();
        }
    }

    public void addExtraSkuId(String skuId) {
        extraSkuIds.add(skuId);
    }

    /**
     * Requests the sku metadata of each given language and collects them into a map.
     */
    public Single<SkuTaskResult<Map<String, Collection<SkuMetadata>>>> requestSkuMetadataMap(CategoryResponse response, Collection<String> keyLanguages) {
        // One request task per key language, all on downloadScheduler; Single.merge lets them
        // finish in any order, so the list seen below is in completion order.
        ensureLanguageSetting(keyLanguages);
        Collection<Single<SkuTaskResult<RequestSkuTask.SkuBundle>>> request = Lists.newArrayList();
        for (String guid : keyLanguages) {
            request.add(RequestSkuTask.create(response, guid, !isLanguageReady(), AppIdentity.getLanguageCode()).requestSkuMetadata(downloadScheduler));
        }
        return Single.merge(request)
                .toList()
                .map(v -> onSkuMetadataLoaded(response, keyLanguages, v))
                .map(SkuManager3::collectSkuResults);
    }

    /**
     * Runs once all language requests have finished, updating the status cache and SKU preference
     * before the results are collected.
     */
    private static List onSkuMetadataLoaded(
            CategoryResponse requestSkuTask,
            Collection languageList, List v) throws Exception {
        SkuMetadataQuery.updateStatusCache(requestSkuTask);
        SkuManager.setSkuPreference(new LanguageFilter(languageList));
        return v;
    }

    // Returns the first error, or the map of all results
    private static SkuTaskResult collectSkuResults(List<SkuTaskResult<RequestSkuTask.SkuBundle>> v) throws Exception {
        // Keyed by each bundle's accountId, so two bundles with the same id keep only the later
        // one; the first error met in list order replaces the whole result.
        Map<String, Collection<SkuMetadata>> result = new HashMap<>();
        for (SkuTaskResult<RequestSkuTask.SkuBundle> value : v) {
            if (value.isPresent()) {
                result.put(value.get().accountId, value.get().skus);
            } else {
                return new SkuTaskResult(value.getError());
            }
        }
        return new SkuTaskResult(result);
    }

    /**
     * Requests the SKU tree for one secret id at HIGH priority under the current locale key,
     * yielding the SKU names it returns.
     */
    public static Single<Collection<String>> requestSkuIds(String guid) {
        return requestSkuTree(new RequestSkuTask.SkuRequestConfig.SkuRequestConfigBuilder()
                .setSecretIds(Collections.singleton(guid))
                .setPriority(NetworkTaskManager.TaskPriority.HIGH)
                .setAccountId(LocaleUtils.getLocaleKey())
                .build());
    }

    public Single<SkuTaskResult<Collection<SkuMetadata>>> requestSkuMetadataByGuids(
            Collection<String> guids, SkuRequestOptions options) {
        return requestSkuMetadataByGuids(guids, options, downloadScheduler);
    }

    /**
     * A null collection returns an error result rather than an error signal, while a collection
     * with no valid guid returns Single.error, so callers must handle both. Example: ["a", "",
     * null] keeps only "a" and logs "a,,null".
     */
    private Single<SkuTaskResult<Collection<SkuMetadata>>> requestSkuMetadataByGuids(
            Collection<String> guids, SkuRequestOptions options, Scheduler scheduler) {
        if (guids == null) {
            NullPointerException exception = new NullPointerException();
            Log.e("SkuManager", "requestSkuMetadataByGuids error", exception);
            ConsultationModeUnit.logThrowable("SkuManager", "requestSkuMetadataByGuids error", exception);
            return Single.just(new SkuTaskResult<>(exception));
        }

        // Makes sure the language setting exists, and resets the memory cache in the
        // one-rejected-language case, before any request is built.
        ensureLanguageSetting(Collections.singleton(options.requestId));

        Collection<String> validGuids = Collections2.filter(guids, SkuManager3::isValidGuid);
        if (validGuids.size() != guids.size()) {
            Log.e("SkuManager", "guids validate failed!", new Throwable(Joiner.on(",").useForNull("null").join(guids)));
            ConsultationModeUnit.logThrowable("SkuManager", "guids validate failed!", new Throwable(Joiner.on(",").useForNull("null").join(guids)));
        }
        if (CollectionUtils.isEmpty(validGuids)) {
            return Single.error(new IllegalArgumentException("empty guid collection"));
        }

        final Collection<Single<SkuTaskResult<Collection<SkuMetadata>>>>
                observables = Lists.newArrayList();
        // One builder shared by both paths; in the refresh path queryMissingSkus later sets its
        // extra ids before building, so it must not be built earlier there.
        final RequestSkuTask.SkuRequestConfig.SkuRequestConfigBuilder builder =
                new RequestSkuTask.SkuRequestConfig.SkuRequestConfigBuilder()
                        .setExcludedIds(validGuids)
                        .setExtraIds(Collections.emptySet())
                        .setForceRefresh(options.includeSecret)
                        .setPriority(options.priority)
                        .setFailOnNotFound(options.cacheable)
                        .setSkipTemplateCheck(options.showProgress)
                        .setAccountId(options.requestId)
                        .setDeviceId(options.sourceTag)
                        .setDownloadType(options.type);

        // Refresh path: first fetches the SKU tree with the brand id and extraSkuIds, then asks
        // only for the guids that tree did not return.
        if (options.refresh) {
            observables.add(requestSkuTree(
                    new RequestSkuTask.SkuRequestConfig.SkuRequestConfigBuilder()
                            .setBrandId(QuickLaunchPreferenceHelper.BrandPreference.getBrandId())
                            .setSecretIds(extraSkuIds)
                            .setPriority(options.priority)
                            .setAccountId(options.requestId)
                            .setDeviceId(options.sourceTag)
                            .setDownloadType(options.type)
                            .build())
                    .<SkuTaskResult<Collection<SkuMetadata>>>flatMap((Collection<String> existing) -> queryMissingSkus(guids, builder, scheduler, existing)));
        } else {
            // Direct path: one request with the given guids, unwrapped to the SKU list or its
            // error.
            observables.add(new RequestSkuTask(builder.build())
                    .requestSkuMetadata(scheduler)
                    .map(SkuManager3::unwrapSkuMetadataOrError));
        }
        // Exactly one Single is added above, so the concatenated list always holds one element and
        // firstResult takes it.
        return Single.concat(observables)
                .toList()
                .map(SkuManager3::firstResult);
    }

    private static boolean isValidGuid(String guid) {
        return !TextUtils.isEmpty(guid);
    }

    // Requests the guids that are not part of the sku tree
    private static SingleSource queryMissingSkus(
            Collection<String> guids,
            RequestSkuTask.SkuRequestConfig.SkuRequestConfigBuilder builder,
            Scheduler scheduler,
            Collection<String> existing) throws Exception {
        // Example: guids [a, b, c] with existing [b] gives missing [a, c], which become the
        // request's extra ids.
        Collection<String> missing = Collections2.filter(guids, id -> isNotInCollection(existing, id));
        return new RequestSkuTask(builder.setExtraIds(missing).build())
                .requestSkuMetadata(scheduler)
                .map(SkuManager3::unwrapSkuMetadata);
    }

    private static boolean isNotInCollection(Collection collection, String id) {
        return !collection.contains(id);
    }

    private static SkuTaskResult unwrapSkuMetadata(SkuTaskResult<RequestSkuTask.SkuBundle> result) throws Exception {
        if (!result.isPresent()) {
            return new SkuTaskResult(result.getError());
        }
        return new SkuTaskResult(result.get().skus);
    }

    private static SkuTaskResult unwrapSkuMetadataOrError(SkuTaskResult<RequestSkuTask.SkuBundle> result) throws Exception {
        if (!result.isPresent()) {
            return new SkuTaskResult(result.getError());
        }
        return new SkuTaskResult(result.get().skus);
    }

    /**
     * Safe to read index 0 only because the caller's list always holds the single result described
     * above.
     */
    @SuppressWarnings("unchecked")
    private static SkuTaskResult firstResult(List v) throws Exception {
        return (SkuTaskResult) v.get(0);
    }

    /**
     * A null response returns an error result. A flow starts only while generic downloads are not
     * blocked by either flag and the source tag matches the app language; otherwise a
     * CancellationException result is returned.
     */
    Observable<SkuTaskResult<String>> initGenericSku(CategoryResponse requestSkuTask, SkuRequestOptions options) {
        if (requestSkuTask == null) {
            NullPointerException exception = new NullPointerException();
            Log.e("SkuManager", "initGenericSku error", exception);
            ConsultationModeUnit.logThrowable("SkuManager", "initGenericSku error", exception);
            return Observable.just(new SkuTaskResult<>(exception));
        }

        if (!genericDownloadAllowed.get() && !isSkuDownloadBlocked() && !isLanguageChanged(options.sourceTag)) {
            ensureLanguageSetting(Collections.singleton(options.requestId));
            Log.d("SkuManager", "start download generic sku flow");
            final SkuDownloader2 currentDownloader = genericSkuDownloader.get();
            // The SkuDownloader2 argument is built even when the compareAndSet fails, but it is
            // then not stored; only the caller that wins the swap subscribes to a new flow.
            if (genericSkuDownloader.compareAndSet(null,
                    new SkuDownloader2(this, requestSkuTask, options, !isLanguageReady()))) {
                final CompletableSubject subject = CompletableSubject.create();
                // Set only if no earlier flow's subject is still held, so waiters keep waiting on
                // that one.
                genericCompletable.compareAndSet(null, subject);
                // Local SKUs are loaded first so the generic download sees a filled cache;
                // finishGenericSkuFlow runs after the flow terminates by completion or error.
                return initLocalSkus(Collections.singleton(options.requestId), options.sourceTag)
                        .andThen(genericSkuDownloader.get().observable)
                        .doAfterTerminate(() -> finishGenericSkuFlow(subject));
            } else {
                // A flow is already running, so its observable is returned instead of starting a
                // second one.
                return currentDownloader.observable;
            }
        } else {
            Log.d("SkuManager", "ignore sku download, cancel download sku directly.");
            return Observable.just(new SkuTaskResult<>(new CancellationException()));
        }
    }

    /**
     * Completes the subject first so waiters in genericSkuCompletable continue, then clears both
     * references so the next initGenericSku can start a new flow.
     */
    private void finishGenericSkuFlow(CompletableSubject subject) throws Exception {
        subject.onComplete();
        genericSkuDownloader.set(null);
        genericCompletable.set(null);
    }

    /**
     * Convenience forms default to HIGH priority, which lets a download cancel or boost work
     * already in progress for the same SKU.
     */
    public Observable<SkuTaskResult<String>> downloadSkus(String... skuId) {
        return downloadSkuByGuids(
                Lists.newArrayList(skuId),
                new SkuRequestOptions.Builder().setPriority(NetworkTaskManager.TaskPriority.HIGH).build());
    }

    public Observable<SkuTaskResult<String>> downloadSkus(SkuRequestOptions options, String... skuId) {
        return downloadSkuByGuids(Lists.newArrayList(skuId), options);
    }

    public Observable<SkuTaskResult<String>> downloadSkus(Collection<String> skuGuids) {
        return downloadSkuByGuids(
                skuGuids,
                new SkuRequestOptions.Builder().setPriority(NetworkTaskManager.TaskPriority.HIGH).build());
    }

    /**
     * Null guids give an error result; otherwise metadata is requested on Schedulers.io and each
     * returned SKU is then downloaded on that same scheduler.
     */
    public Observable<SkuTaskResult<String>> downloadSkuByGuids(
            Collection<String> skuGuids, SkuRequestOptions options) {
        if (skuGuids == null) {
            NullPointerException exception = new NullPointerException();
            Log.e("SkuManager", "downloadSkuByGuids error", exception);
            ConsultationModeUnit.logThrowable("SkuManager", "downloadSkuByGuids error", exception);
            return Observable.just(new SkuTaskResult<>(exception));
        }

        if (!isSkuDownloadBlocked() && !isLanguageChanged(options.sourceTag)) {
            Log.d("SkuManager", "begin query deeplink sku " + skuGuids);
            Scheduler scheduler = Schedulers.io();
            return requestSkuMetadataByGuids(skuGuids, options, scheduler)
                    .toObservable()
                    .compose((ObservableTransformer) n1 -> deeplinkSkuFlow(skuGuids, options, scheduler, (Observable) n1));
        } else {
            Log.d("SkuManager", "ignore sku download, cancel download sku directly.");
            return Observable.just(new SkuTaskResult<>(new CancellationException()));
        }
    }

    private ObservableSource deeplinkSkuFlow(
            Collection<String> skuGuids,
            SkuRequestOptions options,
            Scheduler scheduler,
            Observable result) {
        return result.concatMap((io.reactivex.functions.Function<SkuTaskResult, ObservableSource>) v ->
                downloadDeeplinkResult(skuGuids, options, scheduler, v));
    }

    /**
     * An error from the metadata request is passed on as one error result; a success downloads the
     * whole SKU list with fromDeeplink false.
     */
    private ObservableSource downloadDeeplinkResult(
            Collection<String> skuGuids,
            SkuRequestOptions options,
            Scheduler scheduler,
            SkuTaskResult result) throws Exception {
        if (!result.isPresent()) {
            return Observable.just(new SkuTaskResult(result.getError()));
        }
        Log.d("SkuManager", "begin download deeplink sku " + skuGuids);
        return downloadSkuMetadata((Collection<SkuMetadata>) result.get(), options, false, scheduler);
    }

    /**
     * fromCallable delays the cache write until subscription, so the metadata is in the memory
     * cache before any item is emitted. With a filter, sorting collects every item first, then
     * emits SKUs of that type ahead of the rest.
     */
    private Observable<SkuMetadata> loadSkuMetadata(
            Collection<SkuMetadata> observables, SkuBeautyMode.FeatureType filter,
            boolean fromDeeplink, String accountId) {
        // Put the metadata into the memory cache before emitting it
        Observable n = Observable.fromCallable((Callable<Collection<SkuMetadata>>) () -> {
            cacheManager.getCache(accountId).putMetadata(observables, fromDeeplink);
            return observables;
        }).concatMap((Collection<SkuMetadata> v) -> justCollection(observables, v));
        if (filter != null) {
            // Skus of the filter type come first
            n = n.sorted((Comparator<SkuMetadata>) (o1, o2) -> {
                // Example: o1 is LIPSTICK and o2 is not, so o1i = 1, o2i = 0 and the result is -1,
                // putting o1 first; equal flags give 0.
                int o1i = filter.toString().equalsIgnoreCase(o1.getType()) ? 1 : 0;
                int o2i = filter.toString().equalsIgnoreCase(o2.getType()) ? 1 : 0;
                return o2i - o1i;
            });
        }
        return n;
    }

    /**
     * Ignores the collection returned by the callable and emits the original collection's items
     * one by one.
     */
    private static ObservableSource justCollection(Collection<SkuMetadata> observables, Collection v) throws Exception {
        return Observable.fromIterable(observables);
    }

    /**
     * Turns each metadata into a result instead of throwing, so an out-of-date or cancelled SKU
     * becomes an error result and the remaining SKUs are still handled.
     */
    private io.reactivex.functions.Function<SkuMetadata, SkuTaskResult<SkuMetadata>> metadataFilter(
            boolean checkCancel, boolean ignoreDate) {
        return v -> checkSkuMetadata(ignoreDate, checkCancel, v);
    }

    private SkuTaskResult checkSkuMetadata(
            boolean ignoreDate, boolean checkCancel, SkuMetadata v) throws Exception {
        // The date check comes first, so an expired SKU reports TemplateOutOfDateException even
        // while the generic flow is cancelled.
        if (isOutOfDate(v, ignoreDate)) {
            ConsultationModeUnit.log("SkuManager", "sku " + v.getGuid() + " out od date");
            return new SkuTaskResult(new YMKNetworkAPI.TemplateOutOfDateException());
        }
        if (checkCancel) {
            final SkuDownloader2 currentDownloader = genericSkuDownloader.get();
            if (currentDownloader != null && currentDownloader.isCancelled()) {
                ConsultationModeUnit.log("SkuManager", "sku  download canceled");
                return new SkuTaskResult(new CancellationException());
            }
        }
        return new SkuTaskResult(v);
    }

    public Observable<SkuTaskResult<String>> downloadSkuMetadata(
            Collection<SkuMetadata> observables, SkuRequestOptions options) {
        return downloadSkuMetadata(observables, options, false);
    }

    public Observable<SkuTaskResult<String>> downloadSkuMetadata(
            Collection<SkuMetadata> observables, SkuRequestOptions options, boolean fromDeeplink) {
        return downloadSkuMetadata(observables, options, fromDeeplink, downloadScheduler);
    }

    /**
     * A null collection returns an error result. When the language matches and downloads are
     * allowed, each SKU is checked and handled in turn by concatMap on the given scheduler.
     */
    private Observable<SkuTaskResult<String>> downloadSkuMetadata(
            Collection<SkuMetadata> observables,
            SkuRequestOptions options,
            boolean fromDeeplink,
            Scheduler scheduler) {
        Log.d("SkuManager", "begin download sku by metadata");
        if (observables == null) {
            NullPointerException exception = new NullPointerException();
            Log.e("SkuManager", "downloadSkuByMetadata error", exception);
            ConsultationModeUnit.logThrowable("SkuManager", "downloadSkuByMetadata error", exception);
            return Observable.just(new SkuTaskResult<>(exception));
        }

        if (!isLanguageChanged(options.sourceTag) && !isSkuDownloadBlocked()) {
            final String accountId = options.requestId;
            // The callback is set only when none is held, so overlapping batches share the first
            // batch's callback until one of them terminates and clears it.
            skuCallback.compareAndSet(null, createSkuCallback(accountId));
            SkuCallback callback = skuCallback.get();
            if (callback != null) {
                callback.onSkusQueued(observables);
            }
            // Loads the account's caches before the pipeline reads them through getCache.
            cacheManager.loadCaches(Collections.singleton(accountId));
            // fromDeeplink turns on the cancellation check and includeSecret turns off the date
            // check in metadataFilter; lipstick SKUs are handled first.
            return loadSkuMetadata(observables, SkuBeautyMode.FeatureType.LIPSTICK, fromDeeplink, accountId)
                    .subscribeOn(scheduler)
                    .map(metadataFilter(fromDeeplink, options.includeSecret))
                    .concatMap(v -> downloadSkuFromResult(options, fromDeeplink, accountId, scheduler, v))
                    .doOnNext((Consumer<SkuTaskResult>) v -> onSkuDownloadResult(v))
                    .doAfterTerminate(() -> clearSkuCallback());
        } else {
            return Observable.just(new SkuTaskResult<>(new CancellationException()));
        }
    }

    /**
     * Each SKU takes one of several outcomes: error passed on, cancellation, a shared processing
     * run, an immediate ready result, or a new chain stored as the processing run.
     */
    private ObservableSource downloadSkuFromResult(
            SkuRequestOptions options,
            boolean fromDeeplink,
            String accountId,
            Scheduler scheduler,
            SkuTaskResult result) throws Exception {
        if (!result.isPresent()) {
            return Observable.just(new SkuTaskResult(result.getError()));
        }

        if (isLanguageChanged(options.sourceTag)) {
            return Observable.just(new SkuTaskResult(new CancellationException()));
        }

        final SkuMetadata metadata = (SkuMetadata) result.get();
        if (fromDeeplink) {
            final SkuDownloader2 currentDownloader = genericSkuDownloader.get();
            if (currentDownloader != null && currentDownloader.isCancelled()) {
                Log.d("SkuManager", "generic sku been canceled, cancel downlaod sku " + metadata.getGuid());
                return Observable.just(new SkuTaskResult(new CancellationException()));
            }
        }

        // skuReadyLock makes the lookup of the processing run and the store of a new one one step,
        // so two requests for one SKU cannot both start a chain.
        synchronized (skuReadyLock) {
            Log.d("SkuManager", "begin check if sku " + metadata.getGuid() + " is ready");
            SkuCacheManager.LanguageCache cache = cacheManager.getCache(accountId);
            SkuDownloader downloader = cache.getDownloader(metadata.getGuid());
            if (downloader != null) {
                Log.d("SkuManager", metadata.getGuid() + " is downloading");
                // A HIGH-priority request cancels a download already running for this SKU without
                // retry.
                if (options.priority == NetworkTaskManager.TaskPriority.HIGH) {
                    downloader.cancelNoRetry();
                }
            }
            Observable<SkuTaskResult<String>> processing = cache.getProcessing(metadata.getGuid());
            if (processing != null) {
                Log.d("SkuManager", metadata.getGuid() + " is processing");
                // The running chain is returned and shared; a HIGH request also moves its queued
                // task to the front.
                if (options.priority == NetworkTaskManager.TaskPriority.HIGH) {
                    boostSkuDownloadPriority(metadata.getGuid());
                }
                return processing;
            }
            final boolean isReady = cache.isSkuReady(metadata);
            Log.d("SkuManager", "finish check if sku " + metadata.getGuid() + " is ready");
            ConsultationModeUnit.log("SkuManager", "sku is ready=" + isReady);
            if (isReady) {
                // Only deeplink requests mark a ready SKU as used.
                if (fromDeeplink) {
                    cache.markUsed(metadata);
                }
                ConsultationModeUnit.log("SkuManager", "return  sku " + metadata.getGuid() + " is ready");
                return Observable.just(new SkuTaskResult(metadata.getGuid()));
            }
            Observable<SkuTaskResult<String>> downloadProcess;
            // The branch order matters: the update check comes first, then the
            // stored-row-but-incomplete check, then the download-and-process check; only when all
            // three fail is the SKU reported ready as it stands.
            if (isSkuReady(metadata, accountId)) {
                ConsultationModeUnit.log("SkuManager", "isJustUpdate id: " + metadata.getGuid());
                downloadProcess = chainReportReadyFor(metadata, options.priority, fromDeeplink, options, scheduler);
            } else if (needsJustDownload(metadata, accountId)) {
                ConsultationModeUnit.log("SkuManager", "isJustDownload id: " + metadata.getGuid());
                SkuDownloader newDownloader = new SkuDownloader(metadata, accountId, options);
                // The downloader is stored so a later HIGH request can cancel it; chainDownloadSku
                // removes it when the download ends.
                cache.putDownloader(metadata.getGuid(), newDownloader);
                downloadProcess = updateSkuChain(metadata, newDownloader.download(), options);
            } else if (needsDownloadAndProcess(metadata, accountId)) {
                ConsultationModeUnit.log("SkuManager", "isNeedDownloadAndProcess id: " + metadata.getGuid());

                SkuDownloader newDownloader = new SkuDownloader(metadata, accountId, options);
                cache.putDownloader(metadata.getGuid(), newDownloader);
                downloadProcess = chainDownloadAndProcess(
                        metadata, newDownloader.download(), options.priority, fromDeeplink, options, scheduler);
            } else {
                ConsultationModeUnit.log("SkuManager", "chainReportReady id: " + metadata.getGuid());
                downloadProcess = reportReadyChain(metadata, options);
            }
            // doAfterTerminate sits before cache(), so the processing entry is removed once, when
            // the shared run ends; cache() makes later subscribers replay its result instead of
            // running it again.
            downloadProcess = downloadProcess
                    .doAfterTerminate(() -> onDownloadFinished(cache, metadata))
                    .cache();
            cache.putProcessing(metadata.getGuid(), downloadProcess);
            return downloadProcess;
        }
    }

    private static void onDownloadFinished(SkuCacheManager.LanguageCache cache, SkuMetadata metadata) throws Exception {
        cache.removeProcessing(metadata.getGuid());
    }

    /**
     * Only successful results are counted by the callback; error results are ignored.
     */
    private void onSkuDownloadResult(SkuTaskResult v) throws Exception {
        SkuCallback callback = skuCallback.get();
        if (callback != null && v.isPresent()) {
            callback.onSkuDownloaded((String) v.get());
        }
    }

    private void clearSkuCallback() throws Exception {
        skuCallback.set(null);
    }

    /**
     * Drains every waiting task and puts it back, replacing a task of this SKU with a HIGH copy.
     * When none matched, because the task is already running or not yet submitted, the id is
     * remembered so its next submission runs at HIGH.
     */
    private void boostSkuDownloadPriority(String id) {
        synchronized (syncLock) {
            boolean executed = false;
            Collection<Runnable> queue = new ArrayList<>();
            downloadQueue.drainTo(queue);
            for (Runnable action : queue) {
                final SkuDownloadTask task = (SkuDownloadTask) action;
                if (TextUtils.equals(task.getMetadata().getGuid(), id)) {
                    // Re-queue a copy of the task with high priority
                    downloadQueue.offer(
                            SkuDownloadTask.copyWithPriority(task, NetworkTaskManager.TaskPriority.HIGH));
                    executed = true;
                } else {
                    downloadQueue.offer(task);
                }
            }
            if (!executed) {
                boostedSkuIds.add(id);
            }
        }
    }

    /**
     * True when the metadata table already has a row for the SKU, its download is incomplete and
     * brand mode is off; reads the database on each call.
     */
    private static boolean needsJustDownload(SkuMetadata metadata, String accountId) {
        Log.d("SkuManager", "check sku " + metadata.getGuid() + " just need download");
        SkuMetadata resultMetadata = SkuMetadataDAO.getMetadata(
                DatabaseAccessor.getReadableDatabase3(), metadata.getGuid(), accountId);
        return resultMetadata != null &&
                !SkuDownloader.isDownloadComplete(resultMetadata, accountId) &&
                !QuickLaunchPreferenceHelper.BrandPreference.isBrandMode();
    }

    /**
     * Same test as needsJustDownload, but against the metadata map preloaded for the local load
     * instead of the database.
     */
    private static boolean isJustDownloaded(SkuMetadata metadata, Map<String, SkuMetadata> localSkuMap, String accountId) {
        SkuMetadata resultMetadata = localSkuMap.get(metadata.getGuid());
        return resultMetadata != null &&
                !SkuDownloader.isDownloadComplete(resultMetadata, accountId) &&
                !QuickLaunchPreferenceHelper.BrandPreference.isBrandMode();
    }

    /**
     * Returns SkuDownloader.needsUpdate for the SKU; downloadSkuFromResult sends a SKU for which
     * this is true to the update chain.
     */
    public static boolean isSkuReady(SkuMetadata metadata, String accountId) {
        return SkuDownloader.needsUpdate(metadata, accountId);
    }

    /**
     * Cases: row present or download complete gives true. With neither, an item in the panel data
     * gives false; otherwise the result is true only when no pattern references the SKU.
     */
    private static boolean needsDownloadAndProcess(SkuMetadata metadata, String accountId) {
        if (!SkuMetadataDAO.contains(DatabaseAccessor.getReadableDatabase3(), metadata.getGuid(), accountId) &&
                !SkuDownloader.isDownloadComplete(metadata, accountId)) {
            if (PanelDataCenter.getSkuItems(metadata.getGuid(), new ItemSubType[0]).size() != 0) {
                return false;
            }
            return PatternDaos.queryBySkuGuid(DatabaseAccessor.getReadableDatabase3(), metadata.getGuid()).size() == 0;
        }
        return true;
    }

    /**
     * True when the SKU has a preloaded row or its download is complete; checkLocalSkuReady then
     * reports it as not ready.
     */
    private static boolean needsDownload(SkuMetadata metadata, Map<String, SkuMetadata> localSkuMap, String accountId) {
        return localSkuMap.containsKey(metadata.getGuid()) || SkuDownloader.isDownloadComplete(metadata, accountId);
    }

    /**
     * doFinally removes the stored downloader on success, error or disposal, and the result
     * carries the requested metadata rather than the downloaded value.
     */
    private ObservableSource<SkuTaskResult<SkuMetadata>> chainDownloadSku(
            final SkuMetadata metadata,
            Single<SkuMetadata> observable,
            String accountId,
            Scheduler scheduler) {
        return (ObservableSource) observable.observeOn(scheduler)
                .doFinally(() -> onDownloadStart(accountId, metadata))
                .map((skuMetadata) -> toSkuTaskResult(metadata, skuMetadata))
                .doOnSuccess((Consumer<SkuTaskResult>) v -> logDownloadSuccess(metadata, v))
                .doOnError((Throwable e) -> logDownloadFailure(metadata, e))
                .toObservable();
    }

    /**
     * Runs from doFinally in chainDownloadSku, after the download ended, so a later HIGH request
     * finds no downloader to cancel.
     */
    private void onDownloadStart(String accountId, SkuMetadata metadata) throws Exception {
        SkuCacheManager.LanguageCache accountCache = cacheManager.getCache(accountId);
        ConsultationModeUnit.log("SkuManager", "chainDownload#doFinally");
        accountCache.removeDownloader(metadata.getGuid());
    }

    /**
     * Ignores the downloaded value and wraps the requested metadata.
     */
    private static SkuTaskResult toSkuTaskResult(SkuMetadata metadata, SkuMetadata skuMetadata) throws Exception {
        return new SkuTaskResult(metadata);
    }

    private static void logDownloadSuccess(SkuMetadata metadata, SkuTaskResult v) throws Exception {
        ConsultationModeUnit.log("SkuManager", "download sku success " + metadata.getGuid());
    }

    private static void logDownloadFailure(SkuMetadata metadata, Throwable e) throws Exception {
        ConsultationModeUnit.log("SkuManager", "download sku failed " + metadata.getGuid());
    }

    /**
     * Reports the stored sku as ready, then downloads the sku.
     */
    private Observable<SkuTaskResult<String>> updateSkuChain(
            final SkuMetadata skuMetadata,
            Single<SkuMetadata> observable,
            SkuRequestOptions options) {
        SkuMetadata existingSku = SkuMetadataDAO.getMetadata(
                DatabaseAccessor.getReadableDatabase3(), skuMetadata.getGuid(), options.requestId);
        if (existingSku != null) {
            existingSku.setSecretInfo(skuMetadata.getSecretInfo());
            existingSku.setSecretOptions(skuMetadata.getSecretOptions());
        }

        return reportReadyChain(existingSku, options)
                .concatMap(v -> onChainDownloaded(skuMetadata, observable, options, v))
                .<SkuTaskResult<String>>map(v -> extractSkuId((SkuTaskResult) v))
                .onErrorReturn(e -> unwrapChainError((Throwable) e));
    }

    /**
     * Ignores the report's result and always downloads on downloadScheduler, whatever scheduler
     * the request used.
     */
    private ObservableSource onChainDownloaded(
            SkuMetadata skuMetadata,
            Single observable,
            SkuRequestOptions options, SkuTaskResult v) throws Exception {
        return chainDownloadSku(skuMetadata, observable, options.requestId, downloadScheduler);
    }

    private static SkuTaskResult extractSkuId(SkuTaskResult v) throws Exception {
        return new SkuTaskResult(((SkuMetadata) v.get()).getGuid());
    }

    private static SkuTaskResult unwrapChainError(Throwable e) throws Exception {
        ConsultationModeUnit.logThrowable("SkuManager", "chainJustDownload", e);
        return new SkuTaskResult(e);
    }

    /**
     * The download runs first; its metadata is then processed on the unzip thread and the SKU guid
     * is emitted. Errors from either stage become error results.
     */
    private Observable<SkuTaskResult<String>> chainDownloadAndProcess(
            final SkuMetadata metadata,
            Single<SkuMetadata> downloadTask,
            NetworkTaskManager.TaskPriority priority,
            boolean fromDeeplink,
            SkuRequestOptions options,
            Scheduler scheduler) {
        return Single.fromObservable(chainDownloadSku(metadata, downloadTask, options.requestId, scheduler))
                .<SkuTaskResult<String>>flatMap((SkuTaskResult v) -> processDownloadedSku(priority, fromDeeplink, options, v))
                .observeOn(scheduler)
                .doOnSuccess((Consumer<SkuTaskResult>) v -> logDownloadAndProcessSuccess(metadata, v))
                .onErrorReturn(e -> logDownloadAndProcessError((Throwable) e))
                .toObservable();
    }

    private SingleSource processDownloadedSku(
            NetworkTaskManager.TaskPriority priority,
            boolean fromDeeplink,
            SkuRequestOptions options, SkuTaskResult v) throws Exception {
        SkuMetadata metadata = (SkuMetadata) v.get();
        return downloadAndProcessMetadata(
                new SkuTaskResult<String>(metadata.getGuid()), metadata, priority, fromDeeplink, options);
    }

    private static void logDownloadAndProcessSuccess(SkuMetadata metadata, SkuTaskResult v) throws Exception {
        Log.d("SkuManager", "sku " + metadata.getGuid() + " chainDownloadAndProcess success");
    }

    private static SkuTaskResult logDownloadAndProcessError(Throwable e) throws Exception {
        ConsultationModeUnit.logThrowable("SkuManager", "chainDownloadAndProcess", e);
        return new SkuTaskResult(e);
    }

    /**
     * Queues the parse-and-store work on the unzip thread and returns the first value or error the
     * task sends through a serialized subject. Deeplink requests and language changes are refused
     * before anything is queued.
     */
    private Single<SkuTaskResult<String>> downloadAndProcessMetadata(
            final SkuTaskResult<String> preDownloadResult,
            final SkuMetadata metadata,
            final NetworkTaskManager.TaskPriority priority,
            final boolean fromDeeplink,
            final SkuRequestOptions options) {
        if (fromDeeplink) {
            // avoid stack up tasks before generic sku downloader after cancel
            final SkuDownloader2 currentDownloader = genericSkuDownloader.get();
            if (currentDownloader != null && currentDownloader.isCancelled()) {
                return Single.error(new CancellationException());
            }
        }
        if (isLanguageChanged(options.sourceTag)) {
            return Single.error(new CancellationException());
        }
        final Subject<SkuTaskResult<String>> subject = PublishSubject.<SkuTaskResult<String>>create().toSerialized();
        synchronized (syncLock) {
            // Consuming a remembered boost here is why boostSkuDownloadPriority records ids it
            // could not find in the queue.
            final NetworkTaskManager.TaskPriority finalPriority =
                    boostedSkuIds.remove(metadata.getGuid()) ? NetworkTaskManager.TaskPriority.HIGH : priority;
            unzipExecutor.execute(new SkuDownloadTask(new SkuDownloadTask.CancelableRunnable() {

                @Override
                public void run() {
                    try {
                        // Checked again when the task runs, since it may have waited in the queue
                        // while being cancelled or while the language changed.
                        if (isCancelled() || isLanguageChanged(options.sourceTag)) {
                            subject.onError(new CancellationException());
                        } else {
                            Log.d("SkuManager", "begin parse sku and insert db "
                                    + metadata.getGuid() + " with priority " + finalPriority);
                            // Raises the unzip thread to default priority only when the caller's
                            // priority is HIGH; the finally block below puts it back to background
                            // priority.
                            if (priority == NetworkTaskManager.TaskPriority.HIGH) {
                                int oldThreadPriority = Process.getThreadPriority(Process.myTid());
                                Log.d("SkuManager", "change thread priority, old:" + oldThreadPriority + ", new:" + Process.THREAD_PRIORITY_DEFAULT);
                                Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
                            }
                            // Parse downloaded files that are not in the database yet, otherwise update the sku
                            if (!SkuDownloader.isDownloadComplete(metadata, options.requestId) ||
                                    SkuMetadataDAO.contains(DatabaseAccessor.getReadableDatabase3(), metadata.getGuid(), options.requestId)) {
                                Log.d("SkuManager", "sku " + metadata.getGuid() + " begin update sku");
                                updateSku(Collections.singletonList(metadata), options.requestId);
                                SkuDownloader.onSkuUpdateDone(metadata, options.requestId);
                            } else {
                                Log.d("SkuManager", "sku " + metadata.getGuid() + " begin parse sku");
                                new SkuDownloadFileHandlers.SkuDownloadAllHandler(metadata, options.requestId).run();
                            }
                            Log.d("SkuManager", "finish parse sku and insert db" + metadata.getGuid());
                            // cacheSkuInfo throws CancellationException if the language changed
                            // meanwhile; the catch turns that into the subject's error.
                            cacheSkuInfo(createSkuInfo(metadata, options.requestId), options);
                            ConsultationModeUnit.log("SkuManager", "load sku success " + metadata.getGuid());
                            subject.onNext(preDownloadResult);
                            subject.onComplete();
                        }
                    } catch (Throwable e) {
                        subject.onError(e);
                    } finally {
                        if (Process.getThreadPriority(Process.myTid()) !=
                                Process.THREAD_PRIORITY_BACKGROUND) {
                            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                        }
                    }
                }
            }, metadata, finalPriority));
        }
        return subject.firstOrError();
    }

    /**
     * Wraps the queued update in a chain on the given scheduler, turning its errors into error
     * results.
     */
    private Observable<SkuTaskResult<String>> chainReportReadyFor(
            final SkuMetadata metadata,
            final NetworkTaskManager.TaskPriority priority,
            final boolean fromDeeplink,
            final SkuRequestOptions options,
            Scheduler scheduler) {
        return Single.just(metadata)
                .<SkuTaskResult<String>>flatMap((SkuMetadata v) -> updateSkuMetadata(metadata, priority, fromDeeplink, options, v))
                .observeOn(scheduler)
                .onErrorReturn(e -> unwrapUpdateError((Throwable) e))
                .toObservable();
    }

    /**
     * Ignores v and updates the captured metadata.
     */
    private SingleSource updateSkuMetadata(
            SkuMetadata metadata,
            NetworkTaskManager.TaskPriority priority,
            boolean fromDeeplink,
            SkuRequestOptions options,
            SkuMetadata v) throws Exception {
        return downloadAndProcessUpdate(metadata, priority, fromDeeplink, options);
    }

    private static SkuTaskResult unwrapUpdateError(Throwable e) throws Exception {
        ConsultationModeUnit.logThrowable("SkuManager", "chainUpdate", e);
        return new SkuTaskResult(e);
    }

    /**
     * Like downloadAndProcessMetadata but always updates the stored SKU, without taking syncLock,
     * consuming a boost or raising thread priority.
     */
    private Single<SkuTaskResult<String>> downloadAndProcessUpdate(
            final SkuMetadata metadata,
            final NetworkTaskManager.TaskPriority priority,
            final boolean fromDeeplink,
            final SkuRequestOptions options) {
        if (fromDeeplink) {
            // avoid stack up tasks before generic sku downloader after cancel
            final SkuDownloader2 currentDownloader = genericSkuDownloader.get();
            if (currentDownloader != null && currentDownloader.isCancelled()) {
                return Single.error(new CancellationException());
            }
        }
        if (isLanguageChanged(options.sourceTag)) {
            return Single.error(new CancellationException());
        }
        final Subject<SkuTaskResult<String>> subject = PublishSubject.<SkuTaskResult<String>>create().toSerialized();
        unzipExecutor.execute(new SkuDownloadTask(new SkuDownloadTask.CancelableRunnable() {
            @Override
            public void run() {
                // A cancelled or stale task sends CancellationException and returns before any
                // database work.
                if (isCancelled() || isLanguageChanged(options.sourceTag)) {
                    subject.onError(new CancellationException());
                    return;
                }
                try {
                    updateSku(Collections.singletonList(metadata), options.requestId);
                    SkuDownloader.onSkuUpdateDone(metadata, options.requestId);
                    cacheSkuInfo(createSkuInfo(metadata, options.requestId), options);
                    ConsultationModeUnit.log("SkuManager", "update sku success " + metadata.getGuid());
                    subject.onNext(new SkuTaskResult<>(metadata.getGuid()));
                    subject.onComplete();
                } catch (Throwable e) {
                    subject.onError(e);
                }
            }
        }, metadata, priority));
        return subject.firstOrError();
    }

    /**
     * Caches the SKU's info and emits its guid; a language change or other failure becomes an
     * error result.
     */
    private Observable<SkuTaskResult<String>> reportReadyChain(
            final SkuMetadata metadata, SkuRequestOptions options) {
        return (Observable) Single.just(metadata)
                .map((SkuMetadata v) -> reportReady(options, v))
                .onErrorReturn(e -> unwrapReportError(e))
                .toObservable();
    }

    private SkuTaskResult reportReady(SkuRequestOptions options, SkuMetadata v) throws Exception {
        if (isLanguageChanged(options.sourceTag)) {
            throw new CancellationException();
        }

        cacheSkuInfo(createSkuInfo(v, options.requestId), options);
        return new SkuTaskResult(v.getGuid());
    }

    private static SkuTaskResult unwrapReportError(Throwable e) throws Exception {
        ConsultationModeUnit.logThrowable("SkuManager", "chainReportReady", e);
        return new SkuTaskResult(e);
    }

    /**
     * Throws instead of returning so the chain that called it turns the language change into a
     * cancellation error.
     */
    private void cacheSkuInfo(SkuInfo skuInfo, SkuRequestOptions options) {
        if (isLanguageChanged(options.sourceTag)) {
            throw new CancellationException();
        }

        ConsultationModeUnit.log("SkuManager", "put sku " + skuInfo.getMetadata().getGuid() + " into memory cache");
        cacheManager.getCache(options.requestId).putSkuInfo(skuInfo);
    }

    /**
     * The image zip folder is always used; the DFP zip folder is used only when the metadata has a
     * DFP URI with a non-empty path, otherwise SkuInfo.NO_FILE.
     */
    static SkuInfo createSkuInfo(SkuMetadata metadata, String accountId) {
        File fullDownloaded = new File(
                SkuDownloader.getFolderPath(metadata, SkuDownloader.DownloadType.IMAGE_ZIP, accountId));
        File skeletonFile = SkuInfo.NO_FILE;
        if (metadata.getDfpUri() != null && !TextUtils.isEmpty(metadata.getDfpUri().getPath())) {
            skeletonFile = new File(
                    SkuDownloader.getFolderPath(metadata, SkuDownloader.DownloadType.DFP_ZIP, accountId));
        }
        return new SkuInfo(metadata, fullDownloaded, skeletonFile, metadata.getSecretInfo());
    }

    /**
     * Clears the memory cache of the given languages
     */
    public void clearSkuCacheFor(Iterable<String> accountIds) {
        cacheManager.clearCaches(accountIds);
    }

    /**
     * Null ids are dropped. The cache table marks the ids deleted, then the SKUs are removed from
     * the account's memory cache only (history kept) and templates are refreshed.
     */
    public static void markSkuDeleted(final List<String> ids, final String accountId) {
        List<String> idsSanitized = Lists.newArrayList(Iterables.filter(ids, Predicates.notNull()));
        final SQLiteDatabase db = DatabaseAccessor.getWritableDatabase3();
        ConsultationModeUnit.log("SkuManager", "SkuCacheDAO.markAsDeleted success=" + SkuCacheDAO.markAsDeleted(db, idsSanitized) + " marked ids:" + idsSanitized);
        // Lists.transform is a lazy view, so each lookup in the account's memory cache runs when
        // removeSku reads the list.
        List<SkuMetadata> markDownloadDeleted =
                Lists.transform(ImmutableList.copyOf(idsSanitized), id -> createMetadata(accountId, id));
        getInstance().removeSku(db, markDownloadDeleted, false, accountId);
        TemplateUtils.refreshTemplates();
    }

    private static SkuMetadata createMetadata(final String accountId, final String id) {
        ViewHelper.checkNotNull(id);
        return querySkuMetadata(accountId).getMetadata(id);
    }

    /**
     * Unlike markSkuDeleted, the ids are not filtered for null, and only the current locale's
     * memory cache is invalidated.
     */
    public static void unmarkSkuDeleted(final List<String> idsSanitized) {
        boolean unmarkDownloadDeleted = SkuCacheDAO.unmarkDeleted(DatabaseAccessor.getWritableDatabase3(), idsSanitized);
        getInstance().cacheManager.getCache(LocaleUtils.getLocaleKey()).invalidate(idsSanitized);
        ConsultationModeUnit.log("SkuManager", "SkuCacheDAO.unmarkDeleted success=" + unmarkDownloadDeleted + " unmarked ids:" + idsSanitized);
        TemplateUtils.refreshTemplates();
    }

    /**
     * Waits for the category response, then queries SKU names with the given config; the response
     * itself is not used.
     */
    private static Single<Collection<String>> requestSkuTree(RequestSkuTask.SkuRequestConfig config) {
        return new NoticeCacheBuilder()
                .setPriority(config.priority)
                .build()
                .flatMap((CategoryResponse response) -> requestSkuTreeFor(config, response));
    }

    private static SingleSource requestSkuTreeFor(RequestSkuTask.SkuRequestConfig config, CategoryResponse response) throws Exception {
        return SkuMetadataQuery.querySkuNames(config);
    }

    /**
     * Secret build or brand mode gives true. Otherwise, when a test settings file exists, its
     * date-bypass flag decides; without one the result is false.
     */
    public static boolean isSkuDownloadBlockedNow() {
        boolean shouldBlock = BuildMode.SECRET.isCurrent() || QuickLaunchPreferenceHelper.BrandPreference.isBrandMode();
        if (TestConfigHelper.getInstance().hasSettingFile() && !shouldBlock) {
            return TestConfigHelper.getInstance().isSkuBypassDateCheck();
        }
        return shouldBlock;
    }

    void resetMemoryCache() {
        // Logs a NotAnError so the stack of each reset is recorded.
        ConsultationModeUnit.logThrowable("SkuManager", "reset memory cache in SkuManager", new NotAnError());
        cacheManager.reset();
    }

    public void initCaches() {
        // Subscribing runs genericSkuCompletable, which, after any generic flow ends, cancels a
        // generic downloader still held and clears its queued work; then the current locale's
        // cache is initialised.
        genericSkuCompletable().subscribe(RxHelper.emptyObserver());
        cacheManager.getCache(LocaleUtils.getLocaleKey()).init();
    }

    /**
     * Clear all sku related data
     */
    public void clearAll() {
        // Must run off the main thread since it works on the database and files. A null writable
        // database ends the call before anything is changed.
        ThreadUtils.assertNotMainThread();
        ConsultationModeUnit.logThrowable("SkuManager", "clearAll()", new NotAnError());
        DebugTrace.TraceSection sectionTotal = DebugTrace.begin("SkuManager", "cleanSkuAndAllCaches");
        DebugTrace.TraceSection section = DebugTrace.begin("SkuManager", "YMKDatabase.getWritableDatabase");
        final SQLiteDatabase db = DatabaseAccessor.getWritableDatabase3();
        section.close();
        if (db == null) {
            Log.e("SkuManager", "YMKDatabase.getWritableDatabase returns null!", new NullPointerException());
            return;
        }
        NotRemovableSkus notRemovableTable = NotRemovableSkus.load(db);
        section = DebugTrace.begin("SkuManager", "SkuCacheDAO.getAllIds");
        // Read without languageLock; a null setting behaves as EMPTY, which then decides which key
        // languages are cleared.
        for (String accountId : (languageSetting != null ? languageSetting : SkuSeriesHolder.EMPTY).getKeyLanguages()) {
            List<String> ids = SkuCacheDAO.getAllIds(db, accountId);
            section.close();
            List<String> cleanIds = new ArrayList<>();
            // With an empty not-removable set every id is cleared; otherwise ids in that set keep
            // their data and files.
            if (CollectionUtils.isEmpty(notRemovableTable.skuIds)) {
                cleanIds.addAll(ids);
                ConsultationModeUnit.log("SkuManager", "delete all sku data and downloaded files, because notRemovableTable.skuIds is empty");
            } else {
                for (String id : ids) {
                    if (!notRemovableTable.skuIds.contains(id)) {
                        cleanIds.add(id);
                        ConsultationModeUnit.log("SkuManager", "delete sku data and download files, id: " + id);
                    } else {
                        ConsultationModeUnit.log("SkuManager", "keep sku data and download files, id: " + id);
                    }
                }
            }

            boolean removeTemplateSuccess = (Boolean) CursorHelper.runInTransaction(db, () -> {
                DebugTrace.TraceSection traceSection =
                        DebugTrace.begin("SkuManager", "TemplateUtils.deleteSkuTemplates, " + cleanIds.size() + " skus will be deleted...");
                boolean result = PanelDataCenter.deleteSkuTemplates(db, cleanIds, notRemovableTable.patternIds);
                traceSection.close();
                return result;
            }, YMKDbTransaction.Source.DELETE_ALL_SKU_METADATA_AND_TEMPLATE);
            // A failed template delete returns from clearAll, skipping the file deletes, the
            // remaining languages and every reset below.
            if (!removeTemplateSuccess) {
                return;
            }

            for (String id : cleanIds) {
                section = DebugTrace.begin("SkuManager", "getSkuMetadataByGUID");
                SkuMetadata metadata = currentSkuMetadataHolder().findMetadata(id, SkuMetadataQueryHelper.resolveType(id));
                section.close();
                // perfectMetadata is the not-found answer of the memory lookup, so the cache table
                // is tried next; still not found means no folder can be named and the files are
                // left.
                if (metadata == perfectMetadata) {
                    metadata = SkuCacheDAO.getMetadata(db, id, accountId);
                    if (metadata == null) {
                        metadata = perfectMetadata;
                    }
                }
                if (metadata == perfectMetadata) {
                    continue;
                }
                section = DebugTrace.begin("SkuManager", "deleteDownloadFiles");
                deleteAllDownloadFiles(metadata);
                section.close();
            }
        }
        section = DebugTrace.begin("SkuManager", "SkuCacheHelper.evictAll");
        boolean eviceResult = SkuManager.deleteAllSku();
        section.close();
        ConsultationModeUnit.log("SkuManager", "SkuCacheHelper.evictAll() return " + eviceResult);

        // Resetting the state, dropping the cached load and completing the old subject let the
        // next initLocalSkus start a fresh load while waiters on the old load end.
        localLoadState.set(new LocalLoadState());
        localLoadCompletable.set(null);
        localLoadSubject.getAndSet(ReplaySubject.<SkuIdEvent>create().toSerialized()).onComplete();
        section = DebugTrace.begin("SkuManager", "resetData");
        resetMemoryCache();
        section.close();
        section = DebugTrace.begin("SkuManager", "SkuRequester.RequestProductPreview.cleanCache");
        SkuRequester.ProductPreviewRequester.clearProductPreview();
        section.close();
        ConsultationModeUnit.log("SkuManager", "end of clearAll()");
        sectionTotal.close();
    }

    /**
     * Removes the SkuMetadata and template files related to template.
     */
    public void removeSkuFromDb(SkuMetadata metadata, String accountId) {
        removeSku(DatabaseAccessor.getWritableDatabase3(), Collections.singletonList(metadata), true, accountId);
    }

    /**
     * An empty or null list only logs a NullPointerException. The memory cache is always updated;
     * with deleteHistory, templates of removable SKUs are deleted, and their files only if that
     * delete succeeds.
     */
    private void removeSku(
            SQLiteDatabase db,
            List<SkuMetadata> metadataList,
            boolean deleteHistory,
            String accountId) {
        if (CollectionUtils.isEmpty(metadataList)) {
            NullPointerException exception = new NullPointerException();
            Log.e("SkuManager", "removeSku error", exception);
            ConsultationModeUnit.logThrowable("SkuManager", "removeSku error", exception);
            return;
        }

        ConsultationModeUnit.log("SkuManager", "[removeSku] sku ids: " + Lists.transform(metadataList, SkuMetadata::getGuid));
        cacheManager.getCache(accountId).removeMetadata(metadataList, deleteHistory);
        if (deleteHistory) {
            NotRemovableSkus notRemovableTable = NotRemovableSkus.load(db);
            final List<SkuMetadata> removeList = new ArrayList<>();
            for (SkuMetadata skuMetadata : metadataList) {
                if (!notRemovableTable.skuIds.contains(skuMetadata.getGuid())) {
                    removeList.add(skuMetadata);
                }
            }

            List<String> removeIdList = Lists.transform(removeList, SkuMetadata::getGuid);
            if (PanelDataCenter.deleteSkuTemplates(db, removeIdList, notRemovableTable.patternIds)) {
                for (SkuMetadata skuMetadata : removeList) {
                    deleteAllDownloadFiles(skuMetadata);
                }
            }
            ConsultationModeUnit.log("SkuManager", "[removeSku] delete data sku ids: " + removeIdList);
        }
    }

    /**
     * The anonymous Runnable runs at once on the caller's thread. Order: drop the SKUs from
     * memory, delete their templates and old files, then parse the downloaded files and delete
     * each metadata row.
     */
    public void updateSku(List<SkuMetadata> metadatas, String accountId) {
        final SQLiteDatabase db = DatabaseAccessor.getWritableDatabase3();
        new Runnable() {

            @Override
            public void run() {
                removeSku(db, metadatas, false, accountId);
                checkDatabase();
                updateFiles();
            }

            void checkDatabase() {
                NotRemovableSkus notRemovableTable = NotRemovableSkus.load(db);
                // A failed template delete throws SQLiteException, which stops the update before
                // any file is deleted or parsed.
                if (!PanelDataCenter.deleteSkuTemplates(
                        db,
                        Lists.transform(metadatas, SkuMetadata::getGuid),
                        notRemovableTable.patternIds)) {
                    throw new SQLiteException();
                }

                for (SkuMetadata metadata : metadatas) {
                    if (!notRemovableTable.skuIds.contains(metadata.getGuid())) {
                        SkuMetadata diskMetadata = SkuMetadataDAO.getMetadata(
                                DatabaseAccessor.getReadableDatabase3(), metadata.getGuid(), accountId);
                        // Uses the stored metadata when there is one, so the folders of the stored
                        // version are the ones deleted.
                        if (diskMetadata != null) {
                            metadata = diskMetadata;
                        }
                        deleteDownloadFiles(metadata, accountId);
                    }
                }
            }

            void updateFiles() {
                for (SkuMetadata metadata : metadatas) {
                    new SkuDownloadFileHandlers.SkuDownloadAllHandler(metadata, accountId).run();
                    SkuMetadataDAO.delete(
                            DatabaseAccessor.getWritableDatabase3(), metadata.getGuid(), accountId);
                }
            }
        }.run();
    }

    /**
     * Removes the cached skus; for BA accounts the video consultation skus are kept.
     */
    public void removeCachedSkus(SQLiteDatabase database) {
        ThreadUtils.assertNotMainThread();
        try {
            List<String> forceRemoveIdList =
                    QuickLaunchPreferenceHelper.getStringList("PREFERENCE_KEY_VIDEO_CONSULTATION_SKUS");
            if (!CollectionUtils.isEmpty(forceRemoveIdList)) {
                DoNetworkBA.Result<DoNetworkBA.IsBAResult> result =
                        (DoNetworkBA.Result<DoNetworkBA.IsBAResult>) VideoConsultationUtility.queryIsBA(
                                AccountManager.getAccount() != null ? AccountManager.getAccount().id : -1L,
                                false).get(5L, TimeUnit.SECONDS);
                boolean isBa = result != null && result.getResult() != null;
                removeSkuIdsExcept(database, SkuCacheDAO.getCachedIds(database), isBa ? forceRemoveIdList : Collections.emptyList());
            } else {
                removeSkuIds(database, SkuCacheDAO.getCachedIds(database));
            }
        } catch (Throwable e) {
            ConsultationModeUnit.logThrowable("SkuManager", "", e);
            removeSkuIds(database, SkuCacheDAO.getCachedIds(database));
        }
    }

    private void removeSkuIds(SQLiteDatabase db, List<String> skuIds) {
        removeSkuIdsExcept(db, skuIds, null);
    }

    /**
     * A null or empty exception list removes every id. Example: ids [a, b, c] with exceptions [b]
     * removes [a, c]. Metadata is read before its rows are deleted, because removeSku needs it to
     * find templates and files.
     */
    private void removeSkuIdsExcept(SQLiteDatabase db, List<String> availableIds, List<String> forceRemoveIdList) {
        final List<String> removeList = new ArrayList<>();
        for (String skuId : availableIds) {
            if (CollectionUtils.isEmpty(forceRemoveIdList) || !forceRemoveIdList.contains(skuId)) {
                removeList.add(skuId);
            }
        }

        if (CollectionUtils.isEmpty(removeList)) {
            return;
        }

        SkuMetadata metadata;
        for (String accountId : (languageSetting != null ? languageSetting : SkuSeriesHolder.EMPTY).getKeyLanguages()) {
            final List<SkuMetadata> metadataList = new ArrayList<>();
            for (String skuId : removeList) {
                metadata = SkuCacheDAO.getMetadata(db, skuId, accountId);
                // delete from sku cache table
                SkuCacheDAO.delete(db, skuId);
                // delete from sku metadata table
                SkuMetadataDAO.delete(db, skuId, accountId);
                if (metadata != null) {
                    metadataList.add(metadata);
                }
            }
            removeSku(db, metadataList, true, accountId);
        }
    }

    /**
     * Delete the download files of every type; stops at the first failure
     */
    private static boolean deleteDownloadFiles(SkuMetadata metadata, String accountId) {
        boolean success = true;
        for (SkuDownloader.DownloadType fileType : SkuDownloader.DownloadType.values()) {
            success = success && FileUtil.deleteFile(
                    new File(SkuDownloader.getFolderPath(metadata, fileType, accountId)));
        }
        return success;
    }

    /**
     * Delete the download files of every type; stops at the first failure
     */
    private static boolean deleteAllDownloadFiles(SkuMetadata metadata) {
        boolean success = true;
        for (SkuDownloader.DownloadType fileType : SkuDownloader.DownloadType.values()) {
            success = success && FileUtil.deleteFile(
                    new File(SkuDownloader.getFolderPath(metadata, fileType, null)));
        }
        return success;
    }

    /**
     * Each call wraps the account's cache in a new holder.
     */
    public static SkuMetadataHolder querySkuMetadata(String accountId) {
        return getInstance().cacheManagerFor(accountId);
    }

    public static SkuMetadataHolder getSkuMetadataHolder() {
        return getInstance().currentSkuMetadataHolder();
    }

    private SkuMetadataHolder cacheManagerFor(String accountId) {
        return new SkuMetadataHolder(cacheManager.getCache(accountId));
    }

    /** A SkuManager2 over the SKUs of the current language. */
    public static SkuManager2 getSkuManager2() {
        // Each call builds a new SkuManager2 over a repository that reads the current locale's
        // cache at every lookup.
        return new SkuManager2(getInstance().new CurrentSkuRepository());
    }

    /** The current language's held SKUs, as SkuManager2 reads them. */
    private final class CurrentSkuRepository implements SkuStore.Repository {
        @Override
        public SkuMetadata getSkuMetadata(String skuGuid, boolean includeRemoved) {
            SkuInfo info = getSkuInfo(skuGuid, includeRemoved);
            return info != null ? info.getMetadata() : perfectMetadata;
        }

        @Override
        public SkuMetadata findSkuMetadata(String type, String itemGuid, Collection<String> whitelistIds) {
            for (SkuMetadata metadata : getSkus(type, true, Collections.<ItemSubType>emptyList())) {
                if (metadata.isDeleted() && !whitelistIds.contains(metadata.getSkuId())) {
                    continue;
                }
                for (SkuMetadata.SkuMetadataEntry entry : metadata.getItems()) {
                    if (TextUtils.equals(itemGuid, entry.getGuid())) {
                        return metadata;
                    }
                }
            }
            return perfectMetadata;
        }

        @Override
        public SkuInfo getSkuInfo(String skuGuid, boolean includeRemoved) {
            SkuInfo info = currentSkuInfo(skuGuid);
            if (info == null || (!includeRemoved && info.getMetadata().isDeleted()) || isHiddenSku(skuGuid)) {
                return null;
            }
            return info;
        }

        @Override
        public List<SkuMetadata> getSkus(String type, boolean includeRemoved, Collection<ItemSubType> subTypes) {
            List<SkuMetadata> result = new ArrayList<>();
            for (SkuMetadata metadata : queryAll(new SkuFilter.SkuQueryBuilder()
                    .setType(type)
                    .setSubTypes(subTypes)
                    .setIgnoreDeleted(includeRemoved)
                    .build())) {
                if (!isHiddenSku(metadata.getGuid())) {
                    result.add(metadata);
                }
            }
            return result;
        }
    }

    public SkuMetadataHolder currentSkuMetadataHolder() {
        return new SkuMetadataHolder(cacheManager.getCache(LocaleUtils.getLocaleKey()));
    }

    public static boolean isNoSkuId(String skuGuid) {
        return "NO_SKU_ID".equals(skuGuid);
    }

    public static boolean isNoSku(SkuMetadata metadata) {
        return noSkuMetadata == metadata;
    }

    public static boolean isPerfectSkuId(String skuGuid) {
        return "Perfect".equals(skuGuid);
    }

    public static boolean isPerfectSku(SkuMetadata metadata) {
        return perfectMetadata == metadata;
    }

    public void setSkuInfoResponse(StoreSettingResponse response) {
        skuInfoResponse = response;
    }

    /**
     * A hide entry hides the whole SKU only when it lists no items; an entry with items hides just
     * those items through isHiddenItem.
     */
    boolean isHiddenSku(CharSequence guid) {
        for (StoreSettingResponse.SkuEntry skuEntry : skuInfoResponse.getHideSkus()) {
            if (TextUtils.equals(skuEntry.skuGUID, guid)) {
                if (CollectionUtils.isEmpty(skuEntry.items)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- lookups of the current language's SKUs (white-listed SKUs live in the same cache) ----

    private SkuInfo currentSkuInfo(String skuId) {
        return TextUtils.isEmpty(skuId) ? null : cacheManager.getCache(LocaleUtils.getLocaleKey()).getSkuInfo(skuId);
    }

    /** The SKU of the id: the built-in or no-SKU marker for their ids, otherwise the cached metadata (no-SKU when unknown). */
    public SkuMetadata getSku(String skuId, boolean whiteListed) {
        // "Perfect" is tested first, so it never falls to the no-SKU branch.
        if (isPerfectSkuId(skuId)) {
            return perfectMetadata;
        }
        if (TextUtils.isEmpty(skuId) || isNoSkuId(skuId)) {
            return noSkuMetadata;
        }
        SkuMetadata metadata = cacheManager.getCache(LocaleUtils.getLocaleKey()).getMetadata(skuId);
        return metadata != null ? metadata : noSkuMetadata;
    }

    /** The guids of the SKU's items (shades), in list order; empty for an unknown SKU. */
    public List<String> getItemGuids(String skuId) {
        // Order follows the SKU's item list.
        List<String> guids = new ArrayList<>();
        for (SkuMetadata.SkuMetadataEntry entry : getSku(skuId, false).getItems()) {
            guids.add(entry.getGuid());
        }
        return guids;
    }

    public String getIconUrl(String skuId, boolean whiteListed) {
        SkuInfo info = currentSkuInfo(skuId);
        return info != null ? info.getIconUrl() : "";
    }

    /**
     * The cached info's thumbnail wins when non-empty; otherwise the metadata's thumbnail (the
     * no-SKU marker's for an unknown id), and "" when that is null.
     */
    public String getThumbnailUrl(String skuId, boolean whiteListed) {
        SkuInfo info = currentSkuInfo(skuId);
        if (info != null && !TextUtils.isEmpty(info.getThumbnailUrl())) {
            return info.getThumbnailUrl();
        }
        SkuMetadata metadata = getSku(skuId, whiteListed);
        return metadata.getThumbnailUrl() != null ? metadata.getThumbnailUrl() : "";
    }

    /** The brand image of the SKU, or "" when it has none. */
    public String getBrandImageUrl(String skuId, boolean whiteListed) {
        SkuInfo info = currentSkuInfo(skuId);
        return info != null ? info.getImageUrl() : "";
    }

    public boolean hasBrandImage(String skuId, boolean whiteListed) {
        return !TextUtils.isEmpty(getBrandImageUrl(skuId, whiteListed));
    }

    public String getBannerUrl(String skuId, boolean whiteListed) {
        SkuInfo info = currentSkuInfo(skuId);
        return info != null ? info.getInfoField("bannerUrl") : "";
    }

    public String getPaletteIconUrl(String skuId, boolean whiteListed) {
        SkuInfo info = currentSkuInfo(skuId);
        return info != null ? info.getInfoField("paletteIconUrl") : "";
    }

    public String getPatternIconUrl(String skuId, boolean whiteListed) {
        SkuInfo info = currentSkuInfo(skuId);
        return info != null ? info.getInfoField("patternIconUrl") : "";
    }

    /** One field of the SKU's info (the field of that name), or "" when the SKU or field is unknown. */
    public String getSkuInfoField(String skuGuid, String name) {
        SkuInfo info = currentSkuInfo(skuGuid);
        return info != null ? info.getInfoField(name) : "";
    }

    public SkuInfo.ButtonAction getButtonAction(String skuId, boolean whiteListed) {
        SkuInfo info = currentSkuInfo(skuId);
        return info != null ? info.getButtonAction() : SkuInfo.ButtonAction.UNDEFINED;
    }

    public SkuInfo.ButtonImage getButtonImage(String skuId, boolean whiteListed) {
        SkuInfo info = currentSkuInfo(skuId);
        return info != null ? info.getButtonImage() : SkuInfo.ButtonImage.UNDEFINED;
    }

    /** The hex colours ("FF0000,00FF00") the SKU gives its item, or "" to use the palette's own. */
    public String getColorHex(String skuId, String itemId, boolean whiteListed) {
        SkuInfo info = currentSkuInfo(skuId);
        if (info == null || TextUtils.isEmpty(itemId)) {
            return "";
        }
        String hex = info.getInfoField("colorHex_" + itemId);
        return hex != null ? hex : "";
    }

    /**
     * The item (shade) of the SKU that holds the id: the item of that guid or of that palette,
     * else, for a pattern, the item whose palette the SKU pairs with it; null when none.
     */
    public SkuMetadata.ItemInfo getItem(String skuId, String itemId, boolean whiteListed) {
        final SkuMetadata sku = getSku(skuId, whiteListed);
        final SkuMetadata.ItemInfo item = itemHolding(sku, itemId);
        return item != null ? item : itemHolding(sku, pairedPalette(sku, itemId));
    }

    /**
     * The item of a palette chosen with a pattern, or of a pattern chosen with a palette: the item
     * whose palette the SKU pairs with the id, else the item that holds the id; null when none.
     */
    public SkuMetadata.ItemInfo getPairedItem(String skuId, String itemId, boolean whiteListed) {
        final SkuMetadata sku = getSku(skuId, whiteListed);
        final SkuMetadata.ItemInfo item = itemHolding(sku, pairedPalette(sku, itemId));
        return item != null ? item : itemHolding(sku, itemId);
    }

    /** The SKU's item whose guid or palette ("items": "itemGUID", "palette") is the guid, or null. */
    private static SkuMetadata.ItemInfo itemHolding(SkuMetadata sku, String guid) {
        final org.json.JSONArray items = sku.getJson().optJSONArray("items");
        for (int i = 0; !TextUtils.isEmpty(guid) && items != null && i < items.length(); i++) {
            final org.json.JSONObject item = items.optJSONObject(i);
            if (item != null && (guid.equals(item.optString("itemGUID")) || guid.equals(item.optString("palette")))) {
                for (SkuMetadata.SkuMetadataEntry entry : sku.getItems()) {
                    if (entry.getGuid().equals(item.optString("itemGUID"))) {
                        return entry;
                    }
                }
            }
        }
        return null;
    }

    /** The palette that the SKU's first link ("links") naming the pattern or palette pairs it with, or null. */
    private static String pairedPalette(SkuMetadata sku, String guid) {
        final org.json.JSONArray links = sku.getJson().optJSONArray("links");
        for (int i = 0; !TextUtils.isEmpty(guid) && links != null && i < links.length(); i++) {
            final org.json.JSONObject link = links.optJSONObject(i);
            if (link != null && (guid.equals(link.optString("pattern")) || guid.equals(link.optString("palette")))) {
                return link.optString("palette");
            }
        }
        return null;
    }

    public String getItemName(String skuId, String itemId, boolean whiteListed) {
        SkuMetadata.ItemInfo item = getItem(skuId, itemId, whiteListed);
        return item != null ? item.getName() : "";
    }

    public String getPaletteName(String skuId, String itemId, boolean whiteListed) {
        SkuMetadata.ItemInfo item = getItem(skuId, itemId, whiteListed);
        return item != null ? item.getPaletteName() : "";
    }

    public String getItemLongName(String skuId, String itemId, boolean whiteListed) {
        SkuMetadata.ItemInfo item = getItem(skuId, itemId, whiteListed);
        return item != null ? item.getLongName() : "";
    }

    public String getItemImagePath(String skuId, String itemId, boolean whiteListed) {
        SkuMetadata.ItemInfo item = getItem(skuId, itemId, whiteListed);
        return item != null ? item.getImageUrl() : "";
    }

    /** The SKU's product picture, or its thumbnail when it has none. */
    public String getSkuImagePath(String skuId, boolean whiteListed) {
        SkuInfo info = currentSkuInfo(skuId);
        if (info != null && !TextUtils.isEmpty(info.getImageUrl())) {
            return info.getImageUrl();
        }
        return getThumbnailUrl(skuId, whiteListed);
    }

    /** The cached, not deleted SKUs of the feature type that suit one of the sub types (any when none is given). */
    public List<SkuMetadata> getReadySkus(String featureType, ItemSubType... subTypes) {
        // A null varargs array becomes an empty list, which allows every sub type.
        return queryAll(new SkuFilter.SkuQueryBuilder()
                .setType(featureType)
                .setSubTypes(subTypes == null ? Collections.<ItemSubType>emptyList() : java.util.Arrays.asList(subTypes))
                .build());
    }

    /** The picture that previews the SKU (its thumbnail). */
    public String getPreviewPath(String skuId, boolean whiteListed) {
        return getThumbnailUrl(skuId, whiteListed);
    }

    /** The SKU of the guid; when it isn't cached, the SKU of any type that holds the item (the no-SKU marker when none). */
    public SkuMetadata getSkuMetadata(String skuGuid, String itemGuid) {
        final SkuMetadata sku = getSku(skuGuid, true);
        final SkuMetadata holder = sku != noSkuMetadata ? sku : getSkuMetadata(null, itemGuid, Collections.<String>emptyList());
        return holder == perfectMetadata && sku == noSkuMetadata ? noSkuMetadata : holder;
    }

    /**
     * The SKU of the feature type that holds the item, white-listed SKUs first; the built-in SKU
     * (perfectMetadata, the memory cache's not-found answer) when none does, so an item of no
     * product gets no brand or product name.
     */
    public SkuMetadata getSkuMetadata(String featureType, String itemGuid, List<String> whiteList) {
        SkuMetadata found = null;
        for (SkuMetadata metadata : cacheManager.getCache(LocaleUtils.getLocaleKey()).getAllMetadata()) {
            if (featureType != null && !featureType.equalsIgnoreCase(metadata.getType())) {
                continue;
            }
            final boolean holds = holdsPaletteOrPattern(metadata, itemGuid);
            for (SkuMetadata.SkuMetadataEntry entry : metadata.getItems()) {
                if (holds || TextUtils.equals(itemGuid, entry.getGuid())) {
                    if (whiteList != null && whiteList.contains(metadata.getGuid())) {
                        return metadata;
                    }
                    if (found == null) {
                        found = metadata;
                    }
                }
            }
        }
        return found != null ? found : perfectMetadata;
    }

    /** The app's panels name a SKU item by its palette's or pattern's guid: the SKU lists that palette or pattern. */
    private static boolean holdsPaletteOrPattern(SkuMetadata metadata, String guid) {
        // Scans both "items" and "patterns" arrays, matching the guid against each entry's
        // "palette" or "guid" field; an empty guid matches nothing.
        for (String key : new String[]{"items", "patterns"}) {
            org.json.JSONArray array = metadata.getJson().optJSONArray(key);
            for (int i = 0; array != null && i < array.length(); i++) {
                org.json.JSONObject entry = array.optJSONObject(i);
                if (entry != null && !TextUtils.isEmpty(guid) && (guid.equals(entry.optString("palette")) || guid.equals(entry.optString("guid")))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The cached SKUs the filter lets through (type, sub types and supported modes when it names any; deleted ones when it ignores deletion). */
    public List<SkuMetadata> queryAll(SkuFilter filter) {
        List<SkuMetadata> result = new ArrayList<>();
        for (SkuMetadata metadata : cacheManager.getCache(LocaleUtils.getLocaleKey()).getAllMetadata()) {
            if (!TextUtils.isEmpty(filter.type) && !filter.type.equalsIgnoreCase(metadata.getType())) {
                continue;
            }
            if (metadata.isDeleted() && !filter.ignoreDeleted) {
                continue;
            }
            if (filter.subTypes != null && !isSkuAllowedForTypes(metadata, filter.subTypes)) {
                continue;
            }
            if (!filter.skuSupportedMode.isEmpty() && !filter.skuSupportedMode.contains(SupportedMode.of(metadata))) {
                continue;
            }
            if (filter.useOnlyWhiteListSkus && (filter.whiteList == null || !filter.whiteList.contains(metadata.getGuid()))) {
                continue;
            }
            result.add(metadata);
        }
        return result;
    }

    /** The vendors of the SKUs the filter lets through, each once, in query order. */
    public Set<String> queryVendors(SkuFilter filter) {
        // LinkedHashSet keeps each vendor once, in the order of the first SKU that names it.
        Set<String> vendors = new java.util.LinkedHashSet<>();
        for (SkuMetadata metadata : queryAll(filter)) {
            vendors.add(metadata.getVendor());
        }
        return vendors;
    }

    /** The SKUs the filter lets through, one list entry each. */
    public List<SkuEntry> getEntries(SkuFilter filter) {
        List<SkuEntry> entries = new ArrayList<>();
        for (SkuMetadata metadata : queryAll(filter)) {
            entries.add(new SkuEntry(metadata));
        }
        return entries;
    }

    /** Every cached SKU of the filter's type, deleted and not white-listed ones too. */
    public List<SkuEntry> getAllEntries(SkuFilter filter) {
        // Only the type is checked; deletion, sub types, modes and the white list are not.
        List<SkuEntry> entries = new ArrayList<>();
        for (SkuMetadata metadata : cacheManager.getCache(LocaleUtils.getLocaleKey()).getAllMetadata()) {
            if (TextUtils.isEmpty(filter.type) || filter.type.equalsIgnoreCase(metadata.getType())) {
                entries.add(new SkuEntry(metadata));
            }
        }
        return entries;
    }

    /** Whether the SKU hides the contour slider for the item: its "hideContour_<item>" info field. */
    public boolean shouldHideContour(String skuId, String itemId, boolean whiteListed) {
        // Boolean.parseBoolean is case-insensitive and gives false for null, so a missing field or
        // unknown SKU means show.
        SkuInfo info = currentSkuInfo(skuId);
        return info != null && Boolean.parseBoolean(info.getInfoField("hideContour_" + itemId));
    }

    /** Whether the SKU hides the highlight slider for the item: its "hideHighlight_<item>" info field. */
    public boolean shouldHideHighlight(String skuId, String itemId, boolean whiteListed) {
        SkuInfo info = currentSkuInfo(skuId);
        return info != null && Boolean.parseBoolean(info.getInfoField("hideHighlight_" + itemId));
    }

    /** Cancels the SKU downloads still waiting in the queue; one already running goes on. */
    public void cancelAllDownloads() {
        // Tasks are put back rather than dropped, so each still reaches the executor in its queue
        // order; only tasks waiting now are cancelled.
        synchronized (syncLock) {
            Collection<Runnable> queue = new ArrayList<>();
            downloadQueue.drainTo(queue);
            for (Runnable action : queue) {
                ((SkuDownloadTask) action).cancel();
            }
            for (Runnable action : queue) {
                downloadQueue.offer(action);
            }
        }
    }

    /** What the store setting says about the SKUs: hidden items, and the re-order data (none is kept here). */
    public static final class Status {
        public boolean isPaletteHidden(String skuId, String paletteId) {
            return getInstance().isHiddenItem(skuId, paletteId);
        }

        public boolean isPatternHidden(String skuId, String patternId) {
            return getInstance().isHiddenItem(skuId, patternId);
        }

        /** The patterns a consultation store allows for the type; empty means no restriction. */
        public List<String> getAvailablePatternIds(String skuType) {
            return Collections.emptyList();
        }

        /**
         * getReorderTime returns null here, so this is false for every SKU.
         */
        public boolean isReorderable(String skuId, String itemGuid) {
            return getReorderTime(skuId) != null;
        }

        /** When the SKU was last ordered, or null when no order is known. */
        public Long getReorderTime(String skuId) {
            return null;
        }
    }

    private static final Status STATUS = new Status();

    public static Status getStatus() {
        return STATUS;
    }

    /**
     * Matches the entry with the same SKU guid and checks its item list; SKUs with no entry are
     * not hidden.
     */
    public boolean isHiddenItem(String skuId, String itemId) {
        for (StoreSettingResponse.SkuEntry skuEntry : skuInfoResponse.getHideSkus()) {
            if (TextUtils.equals(skuId, skuEntry.skuGUID)) {
                if (skuEntry.items.contains(itemId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An empty key is ignored and an empty string removes the key's mapping. A string URI.create
     * rejects is only logged, leaving the old mapping in place.
     */
    public synchronized void setSkuUri(String key, String uriStr) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (TextUtils.isEmpty(uriStr)) {
            uriByKey.remove(key);
        } else {
            try {
                URI uri = URI.create(uriStr);
                uriByKey.put(key, uri);
            } catch (Exception e) {
                ConsultationModeUnit.logThrowable("SkuManager", "", e);
            }
        }
    }

    public synchronized URI getSkuUri(String key) {
        return uriByKey.get(key);
    }

    public synchronized void setCurrentCountry(String country) {
        currentCountry = country;
    }

    /**
     * Clearing comes first, so a null list leaves the map empty. Links are grouped by their id,
     * then by item guid, appending items in order.
     */
    public synchronized void setEcLinks(List<GetReplacedECLinkResponse.ECLink> links) {
        synchronized (ecLinkMap) {
            ecLinkMap.clear();
            if (links == null) {
                return;
            }
            for (GetReplacedECLinkResponse.ECLink ecLink : links) {
                Map<String, List<GetReplacedECLinkResponse.ECLinkItem>> countryMap;
                if (!ecLinkMap.containsKey(ecLink.id)) {
                    countryMap = new HashMap<>();
                    ecLinkMap.put(ecLink.id, countryMap);
                } else {
                    countryMap = ecLinkMap.get(ecLink.id);
                }
                if (countryMap == null) {
                    continue;
                }
                for (GetReplacedECLinkResponse.ECLinkItem item : ecLink.items) {
                    List<GetReplacedECLinkResponse.ECLinkItem> linkItemList;
                    if (!countryMap.containsKey(item.guid)) {
                        linkItemList = new ArrayList<>();
                        countryMap.put(item.guid, linkItemList);
                    } else {
                        linkItemList = countryMap.get(item.guid);
                    }
                    if (linkItemList != null) {
                        linkItemList.add(item);
                    }
                }
            }
        }
    }

    /**
     * The outer key is currentCountry and the inner key the first argument. Example: items [x
     * (itemGuid ""), y] return x's link whatever itemGuid is; a null itemGuid returns the first
     * non-null item's link.
     */
    public synchronized Uri getEcLinkUri(String country, String itemGuid) {
        if (currentCountry == null) {
            return null;
        }
        Map<String, List<GetReplacedECLinkResponse.ECLinkItem>> itemMap = ecLinkMap.get(currentCountry);
        if (itemMap == null) {
            return null;
        }
        List<GetReplacedECLinkResponse.ECLinkItem> linkItems = itemMap.get(country);
        if (linkItems == null) {
            return null;
        }
        for (GetReplacedECLinkResponse.ECLinkItem item : linkItems) {
            if (item == null) {
                continue;
            }
            if (itemGuid == null || item.itemGuid == null || item.itemGuid.isEmpty() || item.itemGuid.equals(itemGuid)) {
                return item.link;
            }
        }
        return null;
    }

    public synchronized void clearProductPreviewIds() {
        productPreviewIds.clear();
    }

    /**
     * A null list is ignored and keeps the old map; otherwise the map is replaced, skipping null
     * items and null exSkuIds.
     */
    public synchronized void setProductPreviewIds(List<Sku.SkuId> ids) {
        if (ids == null) {
            return;
        }
        clearProductPreviewIds();
        for (Sku.SkuId item : ids) {
            if (item != null && item.exSkuId != null) {
                productPreviewIds.put(item.exSkuId, item.id);
            }
        }
        ConsultationModeUnit.log("SkuManager", "productPreviewMap.size=" + productPreviewIds.size());
    }

    public synchronized Long getProductPreviewId(String country) {
        // An empty argument gives null without a lookup.
        return TextUtils.isEmpty(country) ? null : productPreviewIds.get(country);
    }

    /**
     * True only when there is no e-commerce link or stored URI and a product preview id exists.
     */
    public synchronized boolean hasNoLocalSku(String skuGuid, String keyLanguage) {
        return getEcLinkUri(skuGuid, keyLanguage) == null
                && getSkuUri(skuGuid) == null
                && getProductPreviewId(skuGuid) != null;
    }

    /**
     * Takes the country, resets the local load for the languages and completes once the local
     * skus of those languages are loaded again.
     */
    public Completable updateConsultationSku(Collection<String> languages, String countryCode) {
        setCurrentCountry(countryCode);
        setLanguageAndReset(languages);
        return initLocalSkus(languages, AppIdentity.getLanguageCode());
    }

    /**
     * Same single-rejected-language test as ensureLanguageSetting, but it drops the local load
     * instead of the memory cache; a new load is then started, fire and forget, when none is held
     * and downloads are not blocked.
     */
    public void setLanguageAndReset(Collection<String> languages) {
        synchronized (languageLock) {
            if (languageSetting == null) {
                ConsultationModeUnit.log("SkuManager", "language is empty, set to default setting before query or download");
                languageSetting = SkuSeriesHolder.EMPTY;
            }
            if (!languageSetting.hasMultipleSkus() &&
                    !CollectionUtils.isEmpty(languages) &&
                    languages.size() == 1 &&
                    !SkuManager.isSkuAllowed(languages)) {
                localLoadCompletable.set(null);
                localLoadState.set(new LocalLoadState());
            }
        }

        final String language = AppIdentity.getLanguageCode();

        if (localLoadCompletable.get() == null &&
                !isSkuDownloadBlocked() &&
                !isLanguageChanged(language)) {
            initLocalSkus(languages, language).subscribe(RxHelper.emptyObserver());
        }
    }

    /**
     * Moves the sku to the front of the local load queue and completes once it has been loaded.
     */
    public Completable prepareProductPreview(final String skuId, final String language) {
        return Completable.fromRunnable((Runnable) () -> moveToFront(skuId))
                .andThen(waitForLocalSku(skuId, language))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Requests compare by id only, so removing a NORMAL request removes the id at any priority; it
     * is re-offered at HIGH only if it was still waiting.
     */
    private void moveToFront(String skuId) {
        if (loadQueue.remove(new PrioritizedSkuRequest(skuId, NetworkTaskManager.TaskPriority.NORMAL))) {
            loadQueue.offer(new PrioritizedSkuRequest(skuId, NetworkTaskManager.TaskPriority.HIGH));
        }
    }

    /**
     * takeUntil passes the matching event and then completes, so the wait ends on the first event
     * for that SKU and language. The subject read here is fixed for the whole wait.
     */
    private Completable waitForLocalSku(final String skuId, final String language) {
        return localLoadSubject.get()
                .takeUntil((Predicate<SkuIdEvent>) event -> matchesSkuEvent(skuId, language, event))
                .toList()
                .ignoreElement();
    }

    private static boolean matchesSkuEvent(String skuId, String language, SkuIdEvent event) throws Exception {
        return TextUtils.equals(skuId, event.skuGuid) && TextUtils.equals(language, event.languageCode);
    }

    /**
     * Fire-and-forget form of moveToFront on the io scheduler.
     */
    public void prioritizeSku(final String skuId) {
        Completable completable = Completable.fromRunnable((Runnable) () -> moveToFrontNow(skuId));
        completable.subscribeOn(Schedulers.io()).subscribe();
    }

    private void moveToFrontNow(String skuId) {
        if (loadQueue.remove(new PrioritizedSkuRequest(skuId, NetworkTaskManager.TaskPriority.NORMAL))) {
            loadQueue.offer(new PrioritizedSkuRequest(skuId, NetworkTaskManager.TaskPriority.HIGH));
        }
    }

    /**
     * Loads the local skus of the given languages into the memory cache, once.
     */
    public Completable initLocalSkus(Collection<String> languages, final String accountId) {
        if (localLoadState.get().ready) {
            ConsultationModeUnit.log("SkuManager", "init local sku already complete, just complete init.");
            return Completable.complete();
        }

        if (isSkuDownloadBlocked() || isLanguageChanged(accountId)) {
            Log.d("SkuManager", "ignore sku download, cancel download sku directly.");
            return Completable.error(new CancellationException());
        }

        localLoadCompletable.compareAndSet(null, buildLocalLoad(languages, localLoadState.get(), accountId));

        Completable loadOrEmpty = localLoadCompletable.get();
        // The stored load can be null if clearAll or a reset dropped it since the compareAndSet;
        // the call then completes without loading.
        if (loadOrEmpty == null) {
            ConsultationModeUnit.log("SkuManager", "init local sku completable is null, just complete init.");
        }

        return (loadOrEmpty == null ? Completable.complete() : loadOrEmpty)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Languages load one after another through concat, after the caches are loaded. The ready flag
     * is set on the state captured at build time, and cache() replays the outcome, including an
     * error, to every subscriber.
     */
    private Completable buildLocalLoad(
            Iterable<String> languages, LocalLoadState sourceState,
            String accountId) {
        Collection<Observable<String>> localSkuCompletables = Lists.newArrayList();
        for (String language : languages) {
            localSkuCompletables.add(createLocalSkuObservable(language, accountId));
        }

        return Completable.fromRunnable((Runnable) () -> loadLocalIds(languages))
                .andThen(Completable.fromObservable(Observable.concat(localSkuCompletables)))
                .doOnComplete(() -> markLocalReady(sourceState))
                .cache();
    }

    private void loadLocalIds(Iterable<String> keyLanguages) {
        cacheManager.loadCaches(keyLanguages);
    }

    private static void markLocalReady(LocalLoadState localLoadState) throws Exception {
        localLoadState.ready = true;
    }

    /**
     * The subject is read when the load is built, so a load running across clearAll keeps
     * reporting to the old subject.
     */
    private Observable<String> createLocalSkuObservable(String keyLanguage, final String accountId) {
        ConsultationModeUnit.log("SkuManager", "createLoadLocalSkuObservable for language " + keyLanguage);
        Subject<SkuIdEvent> event = localLoadSubject.get();

        return Observable.fromCallable((Callable<SkuQueueSource>) () -> createQueueSource(keyLanguage))
                .concatMap((SkuQueueSource source) -> loadLocalSku(keyLanguage, accountId, event, source));
    }

    /**
     * Runs when the language's load starts: every feature type name is offered at NORMAL priority,
     * and the language's stored metadata is read once into a map for the readiness checks.
     */
    private SkuQueueSource createQueueSource(String keyLanguage) throws Exception {
        for (String skuId : getFeatureTypeNames()) {
            loadQueue.offer(new PrioritizedSkuRequest(skuId, NetworkTaskManager.TaskPriority.NORMAL));
        }
        return new SkuQueueSource(loadQueue, SkuMetadataDAO.getMetadataMap(
                DatabaseAccessor.getReadableDatabase3(), keyLanguage));
    }

    // Polls the load queue until it is empty
    private ObservableSource loadLocalSku(
            final String keyLanguage,
            final String accountId,
            final Subject<SkuIdEvent> subject,
            final SkuQueueSource source
    ) throws Exception {
        return Observable.fromCallable((Callable<PrioritizedSkuRequest>) source.pendingRequests::poll)
                .concatMap((PrioritizedSkuRequest request) -> loadLocalSkuRequest(source, keyLanguage, accountId, request))
                .map(skuGuid -> reportLocalSku(accountId, subject, keyLanguage, (String) skuGuid))
                .repeatUntil((BooleanSupplier) loadQueue::isEmpty);
    }

    private ObservableSource loadLocalSkuRequest(
            SkuQueueSource source, String keyLanguage, String accountId, PrioritizedSkuRequest request) throws Exception {
        return loadSkuFromSource(request.skuId, source.localSkus, keyLanguage, accountId).toObservable();
    }

    /**
     * Local metadata for the request id is put into the memory cache and emitted, date-checked
     * without a cancellation check, and checked for readiness. The request id is emitted whatever
     * each SKU's outcome.
     */
    private Single<String> loadSkuFromSource(
            final String requestSkuGuid,
            final Map<String, SkuMetadata> localSkuMap,
            final String accountId,
            final String languageKey
    ) {
        return Single.just(requestSkuGuid)
                .map(v -> querySkuLocal(requestSkuGuid, accountId, v))
                .toObservable()
                .concatMap(v -> downloadCollectionSkus(accountId, (Collection) v))
                .map(metadataFilter(false, false))
                .concatMap(v -> checkLocalSkuReady(languageKey, accountId, localSkuMap, (SkuTaskResult) v))
                .toList()
                .map(v -> keepSkuId(requestSkuGuid, (List) v));
    }

    private static Collection querySkuLocal(final String requestSkuGuid, final String accountId, String v) throws Exception {
        Collection<SkuMetadata> skuMetadataList =
                SkuManager.getSkuMetadataList(Collections.singleton(requestSkuGuid), accountId);
        ConsultationModeUnit.log("SkuManager", "get local sku by type return skus " + skuMetadataList);
        return skuMetadataList;
    }

    private ObservableSource downloadCollectionSkus(final String accountId, Collection v) throws Exception {
        return loadSkuMetadata(v, null, false, accountId);
    }

    private ObservableSource checkLocalSkuReady(
            final String languageKey,
            final String accountId,
            final Map localSkuMap, SkuTaskResult v)
            throws Exception {
        // A missing value, a block or a language change passes on an error result without touching
        // the cache.
        if (!v.isPresent() || isSkuDownloadBlocked() || isLanguageChanged(languageKey)) {
            return Observable.just(new SkuTaskResult(v.getError()));
        }

        SkuMetadata metadata = (SkuMetadata) v.get();
        // The cache manager's lock keeps the readiness checks and putLocalSkuInfo together as one
        // step.
        final Lock lock = cacheManager.getLock();
        lock.lock();
        try {
            SkuCacheManager.LanguageCache cache = cacheManager.findCache(accountId);
            if (cache == null) {
                return Observable.just(new SkuTaskResult(new RuntimeException("Template not ready")));
            }
            boolean isReady = cache.hasSkuInfo(metadata.getGuid());
            if (isReady) {
                ConsultationModeUnit.log("SkuManager", "return  sku " + metadata.getGuid() + " is ready");
                return Observable.just(new SkuTaskResult(metadata.getGuid()));
            }
            // A SKU being downloaded, needing an update, just stored but incomplete, or needing a
            // download is reported not ready, leaving it to the download path; only the remaining
            // SKUs get their info cached here.
            if (cache.isDownloading(metadata.getGuid())) {
                ConsultationModeUnit.log("SkuManager", "is downloading id: " + metadata.getGuid());
                return Observable
                        .just(new SkuTaskResult(new RuntimeException("Template not ready")));
            }
            if (isSkuReady(metadata, accountId)) {
                ConsultationModeUnit.log("SkuManager", "isJustUpdate id: " + metadata.getGuid());
                return Observable
                        .just(new SkuTaskResult(new RuntimeException("Template not ready")));
            }
            if (isJustDownloaded(metadata, localSkuMap, accountId)) {
                ConsultationModeUnit.log("SkuManager", "isJustDownload id: " + metadata.getGuid());
                return Observable
                        .just(new SkuTaskResult(new RuntimeException("Template not ready")));
            }
            if (needsDownload(metadata, localSkuMap, accountId)) {
                ConsultationModeUnit.log("SkuManager", "isNeedDownloadAndProcess id: " + metadata.getGuid());
                return Observable.just(new SkuTaskResult(
                        new RuntimeException("Template not ready")));
            }

            ConsultationModeUnit.log("SkuManager", "chainReportReady id: " + metadata.getGuid());
            cache.putLocalSkuInfo(createSkuInfo(metadata, accountId));
            return Observable.just(new SkuTaskResult(metadata.getGuid()));
        } finally {
            lock.unlock();
        }
    }

    private static String keepSkuId(
            final String requestSkuGuid, List list) throws Exception {
        return requestSkuGuid;
    }

    /**
     * Throwing here ends the whole local load with CancellationException; otherwise the load event
     * is sent to waiters.
     */
    private String reportLocalSku(
            String currentLanguage,
            Subject subject,
            String keyLanguage, String skuGuid) throws Exception {
        if (isSkuDownloadBlocked() || isLanguageChanged(currentLanguage)) {
            Log.d("SkuManager", "ignore sku download, cancel download sku directly.");
            throw new CancellationException();
        }

        subject.onNext(new SkuIdEvent(skuGuid, keyLanguage));
        return skuGuid;
    }

    /**
     * Returns whether or not local load is ready.
     */
    public boolean isLocalLoadReady() {
        return localLoadState.get().ready;
    }

    public static void clearSkuCaches() {
        SkuManager.clearSkuCaches();
    }

    public void allowDownloadGenericSku() {
        Log.d("SkuManager", "allowDownloadGenericSku");
        genericDownloadAllowed.set(false);
    }

    public void blockDownloadGenericSku() {
        Log.d("SkuManager", "blockDownloadGenericSku");
        genericDownloadAllowed.set(true);
    }

    public void allowDownloadSku() {
        Log.d("SkuManager", "allowDownloadSku");
        skuDownloadBlocked.set(false);
    }

    public void blockDownloadSku() {
        Log.d("SkuManager", "blockDownloadSku");
        skuDownloadBlocked.set(true);
    }

    private boolean isSkuDownloadBlocked() {
        return skuDownloadBlocked.get();
    }

    /**
     * Completes when the local load running now (if any) and the generic sku flow are done, so
     * the skus of the feature type can be read from the caches.
     */
    public Completable waitForSkuReady(String featureType, String language) {
        // featureType and language are only logged. The local load is read now, so a load started
        // later is not waited on.
        Log.d("SkuManager", "waitForSkuReady, type: " + featureType + ", language: " + language);
        Completable localLoad = localLoadCompletable.get();
        return Completable.concatArray(localLoad == null ? Completable.complete() : localLoad, awaitGenericSku());
    }

    public Completable awaitGenericSku() {
        return genericSkuCompletable().subscribeOn(Schedulers.io());
    }

    // Waits for the generic sku flow, then cancels its pending downloads
    private Completable genericSkuCompletable() {
        Completable base = genericCompletable.get();
        if (base == null) {
            base = Completable.complete();
        }
        return Completable.concatArray(
                base,
                Completable.fromRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // Cancelling the downloader, then dropping its SKU names from the load
                        // queue and cancelling their queued download tasks, stops pending generic
                        // work; boosts remembered for those SKUs are forgotten.
                        final SkuDownloader2 currentDownloader = genericSkuDownloader.get();
                        if (currentDownloader != null && !currentDownloader.isCancelled()) {
                            currentDownloader.cancel();
                            removeFromLoadQueue(currentDownloader.getSkuNames());
                            clearDownloadQueue(currentDownloader.getSkuNames());
                        }
                    }

                    private void removeFromLoadQueue(Collection<String> genericSkuNames) {
                        Iterables.removeIf(loadQueue, request -> genericSkuNames.contains(request.skuId));
                    }

                    private void clearDownloadQueue(Collection<String> genericSkuNames) {
                        synchronized (syncLock) {
                            Collection<Runnable> downloadTasks = new ArrayList<>();
                            downloadQueue.drainTo(downloadTasks);
                            for (Runnable runnable : downloadTasks) {
                                SkuDownloadTask task = (SkuDownloadTask) runnable;
                                final SkuMetadata metadata = task.getMetadata();
                                if (genericSkuNames.contains(metadata.getGuid())) {
                                    task.cancel();
                                    boostedSkuIds.remove(metadata.getGuid());
                                }
                            }
                            // Every drained task, cancelled or not, is put back into the queue.
                            for (Runnable download : downloadTasks) {
                                downloadQueue.offer(download);
                            }
                        }
                    }
                })
        );
    }

    private SkuCallback createSkuCallback(String accountId) {
        // The toast reporter is used only when the test configuration asks for download toasts.
        if (TestConfigHelper.getInstance().isShowSkuDownloadToast()) {
            return new DownloadProgressReporter(accountId);
        } else {
            return noOpCallback;
        }
    }

    public static Application.ActivityLifecycleCallbacks getLifecycleCallbacks() {
        return lifecycleCallbacks;
    }

    /**
     * Compares with the app's current language code; two nulls count as equal, a null against a
     * code counts as changed.
     */
    static boolean isLanguageChanged(CharSequence language) {
        return !TextUtils.equals(AppIdentity.getLanguageCode(), language);
    }

    public void setPaletteIds(final String name, final List<String> skuIds) {
        // Stored as given; ConcurrentHashMap takes no null key or value, so either throws
        // NullPointerException.
        skuIdsByKey.put(name, skuIds);
    }

    public List<String> getSkuIdsByKey(String name) {
        List<String> skuIds = skuIdsByKey.get(name);
        // A missing or empty list gives an empty immutable list.
        return CollectionUtils.isEmpty(skuIds) ? Collections.emptyList() : skuIds;
    }

    public void clearSkuIdsByKey() {
        skuIdsByKey.clear();
    }

    public boolean hasSkuIdForKey(String name, String key) {
        List<String> ids = skuIdsByKey.get(name);
        return !CollectionUtils.isEmpty(ids) && ids.contains(key);
    }

    /**
     * Sent once per finished local load request: the request id and the key language it was loaded
     * for.
     */
    private static final class SkuIdEvent {
        private final String skuGuid;
        private final String languageCode;

        private SkuIdEvent(String skuGuid, String languageCode) {
            this.skuGuid = skuGuid;
            this.languageCode = languageCode;
        }
    }

    private abstract static class SkuCallback {
        abstract void onSkuDownloaded(String guid);
        abstract void onSkusQueued(Collection<SkuMetadata> metadatas);
    }

    private static class InstanceHolder {
        private static final SkuManager3 instance = new SkuManager3();
    }

    /**
     * Tracks whether an activity is currently resumed.
     */
    static final class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

        private boolean resumed;

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            resumed = true;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            resumed = false;
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        boolean isResumed() {
            return resumed;
        }
    }

    /**
     * Shows the sku download progress as a toast.
     */
    private final class DownloadProgressReporter extends SkuCallback {

        private final String languageKey;
        private final PublishSubject<Integer> progressSubject = PublishSubject.create();
        private final Collection<String> reportedSkus = new ArrayList<>();
        private Collection<String> pendingSkus;
        private volatile int reportedCount;

        /**
         * Progress counts are buffered every 100 ms; non-empty buffers become text shown on the
         * main thread while an activity is resumed; errors are dropped by the empty consumer.
         */
        private DownloadProgressReporter(String keyLanguage) {
            languageKey = keyLanguage;

            progressSubject.buffer(100L, 100L, TimeUnit.MILLISECONDS)
                    .filter((Predicate<List<Integer>>) v -> hasProgress(v))
                    .map(v -> buildProgressText(v))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer<CharSequence>) v ->
                                    showProgressToast(v),
                            io.reactivex.internal.functions.Functions.emptyConsumer());
        }

        private boolean hasProgress(List v) throws Exception {
            return !CollectionUtils.isEmpty(v);
        }

        /**
         * Example: buffer [3, 4, 5] with 12 pending SKUs gives "Sku Downloads 5/12". Synchronized
         * because pendingSkus is replaced under this object's lock.
         */
        private CharSequence buildProgressText(List v) throws Exception {
            synchronized (this) {
                int recentValue = (Integer) v.get(v.size() - 1);
                return Joiner.on("/").appendTo(
                        new StringBuilder("Sku Downloads "), recentValue, pendingSkus.size());
            }
        }

        private void showProgressToast(CharSequence v) throws Exception {
            if (lifecycleCallbacks.isResumed()) {
                new ToastUtils.Builder()
                        .withDefaults()
                        .setMessage(v)
                        .show();
            }
        }

        /**
         * Example: first queue [a, b, c] with a cached gives pending [b, c]; a later queue [c, d]
         * adds only d, giving [b, c, d].
         */
        @Override
        synchronized void onSkusQueued(Collection<SkuMetadata> metadataList) {
            Function<SkuMetadata, String> transformFunc = new Function<SkuMetadata, String>() {
                @Override
                public String apply(SkuMetadata metadata) {
                    return metadata != null ? metadata.getGuid() : "";
                }
            };
            Collection<String> skuIds = Collections2.transform(metadataList, transformFunc);
            SkuCacheManager.LanguageCache cache = cacheManager.getCache(languageKey);
            // On the first queue, take the skus that are not cached yet
            if (CollectionUtils.isEmpty(pendingSkus)) {
                pendingSkus = ImmutableList.copyOf(
                        Collections2.filter(skuIds, Predicates.not(Predicates.in(cache.getSkuIds()))));
            } else {
                // Otherwise filter out any skus already in the cache, or pending
                ImmutableList<String> filteredSkus = ImmutableList.copyOf(
                        Collections2.filter(
                                skuIds,
                                Predicates.not(Predicates.or(
                                        Predicates.in(cache.getSkuIds()),
                                        Predicates.in(pendingSkus)))));
                pendingSkus = ImmutableList.copyOf(Iterables.concat(pendingSkus, filteredSkus));
            }
        }

        /**
         * A SKU counts only if it is pending and not yet reported, so repeated downloads of one
         * SKU raise the count once.
         */
        @Override
        synchronized void onSkuDownloaded(String skuGuid) {
            if (pendingSkus.contains(skuGuid) && !reportedSkus.contains(skuGuid)) {
                // Report each sku only once
                reportedSkus.add(skuGuid);
                progressSubject.onNext(++reportedCount);
            }
        }
    }

    /**
     * pendingRequests is the shared load queue, not a copy, so moveToFront and the generic cleanup
     * affect what this load polls next.
     */
    private static final class SkuQueueSource {
        private final Queue<PrioritizedSkuRequest> pendingRequests;
        private final Map<String, SkuMetadata> localSkus;

        private SkuQueueSource(
                Queue<PrioritizedSkuRequest> pendingRequests,
                Map<String, SkuMetadata> localSkus) {
            this.pendingRequests = pendingRequests;
            this.localSkus = localSkus;
        }
    }

    /**
     * Equality and hash use only the id and ignore priority, which lets remove with a NORMAL
     * request find a request of any priority.
     */
    private static final class PrioritizedSkuRequest extends PrioritizedTask {

        private final String skuId;

        private PrioritizedSkuRequest(String skuId, NetworkTaskManager.TaskPriority priority) {
            super(priority);
            this.skuId = skuId;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof PrioritizedSkuRequest && skuId.equals(((PrioritizedSkuRequest) other).skuId);
        }

        @Override
        public int hashCode() {
            return ViewHelper.hashCodeOf(skuId);
        }
    }

    private static final class LocalLoadState {
        /**
         * Volatile because the load marks it on a worker thread while isLocalLoadReady reads it
         * from any thread.
         */
        private volatile boolean ready;
    }
}

/*
 * Builds an immutable request configuration, fetches SKU metadata from one of three sources, and
 * pushes the result through one fixed chain: retries, local reset or retire-marking, then a status
 * check that keeps only the SKUs that are not up to date. The task passes itself to the generic
 * query as the cancellation token. The chain reads config at several stages: accountId,
 * forceRefresh and failOnNotFound. Errors from the source or from either stage come back as an
 * error result rather than a failed Single, so callers test isPresent instead of handling onError.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku;

import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.pf.common.debug.NotAnError;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CategoryResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.DeviceUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;

import io.reactivex.Scheduler;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

/**
 * Constructing a task starts nothing; work begins only when requestSkuMetadata is subscribed.
 */
public final class RequestSkuTask implements Cancellable {

    private static final String TAG = "SkuManager.RequestSkuTask";
    private static final String SKU_MANAGER_TAG = "SkuManager";

    /**
     * Every pipeline stage reads this; its fields are final, so the options cannot change
     * mid-request, though the collections it references are not copied here.
     */
    final SkuRequestConfig config;

    @Override
    public boolean isCancelled() {
        // Re-evaluated on each call: the SkuManager3 flag is read fresh every time, so a generic
        // task's answer can flip without cancel() being called.
        boolean isGeneric = config.generic;
        // Generic requests also count as canceled while generic sku downloads are ignored.
        boolean ignoreGenericSkuDownload = isGeneric && SkuManager3.getInstance().genericDownloadAllowed.get();
        ConsultationModeUnit.log(SKU_MANAGER_TAG, "check canceled=" + canceled + ", ignoreGenericSkuDownload=" + ignoreGenericSkuDownload);
        return canceled || ignoreGenericSkuDownload;
    }

    /**
     * Volatile so a write from cancel() on one thread is seen by isCancelled() on another; nothing
     * resets it, so once cancelled the task stays cancelled.
     */
    private volatile boolean canceled;

    public void cancel() {
        ConsultationModeUnit.log(SKU_MANAGER_TAG, "cancel request sku metadata!", new NotAnError());
        this.canceled = true;
    }

    /**
     * Fixed preset for generic requests: generic on, no force refresh, failOnNotFound on, brand id
     * from preferences, and secret ids taken from SkuManager3.extraSkuIds at call time. The
     * parameter named config is the CategoryResponse request, not a SkuRequestConfig; if it is
     * null, requestSkuMetadata returns a NullPointerException result, because generic is true.
     */
    static RequestSkuTask create(CategoryResponse config, String accountId, boolean fromCache, String deviceId) {
        SkuRequestConfig.SkuRequestConfigBuilder builder = new SkuRequestConfig.SkuRequestConfigBuilder()
                .setRequest(config)
                .setPriority(NetworkTaskManager.TaskPriority.NORMAL)
                .setGeneric(true)
                .setKeepCache(ConsultationModeUnit.shouldKeepCache())
                .setForceRefresh(false)
                .setBrandId(QuickLaunchPreferenceHelper.BrandPreference.getBrandId())
                .setSecretIds(SkuManager3.getInstance().extraSkuIds)
                .setAccountId(accountId)
                .setFailOnNotFound(true)
                .setFromCache(fromCache)
                .setDeviceId(deviceId);
        return new RequestSkuTask(builder.build());
    }


    /**
     * Snapshot of all request options; it can only be made through SkuRequestConfigBuilder, whose
     * copy constructor lets a variant be derived from an existing config.
     */
    public static final class SkuRequestConfig {
        public final CategoryResponse request;
        public final String brandId;
        public final Collection<String> secretIds;
        public final Collection<String> excludedIds;
        public final Collection<String> extraIds;
        public final boolean generic;
        public final boolean forceRefresh;
        public final boolean failOnNotFound;
        public final boolean skipTemplateCheck;
        public final boolean resetLocal;
        public final NetworkTaskManager.TaskPriority priority;
        public final String accountId;
        public final boolean fromCache;
        /**
         * Read only when generic is false: true selects NetworkCache.AllSkusCache, false selects
         * NetworkCache.PagedSkusCache.
         */
        public final boolean useNetworkCache;
        public final boolean keepCache;
        public final String deviceId;
        public final String downloadType;

        private SkuRequestConfig(SkuRequestConfigBuilder builder) {
            this.request = builder.request;
            this.brandId = builder.brandId;
            this.secretIds = builder.secretIds;
            this.excludedIds = builder.excludedIds;
            this.extraIds = builder.extraIds;
            this.generic = builder.generic;
            this.forceRefresh = builder.forceRefresh;
            this.failOnNotFound = builder.failOnNotFound;
            this.skipTemplateCheck = builder.skipTemplateCheck;
            this.resetLocal = builder.resetLocal;
            this.priority = builder.priority;
            this.accountId = builder.accountId;
            this.fromCache = builder.fromCache;
            this.useNetworkCache = builder.useNetworkCache;
            this.keepCache = builder.keepCache;
            this.deviceId = builder.deviceId;
            this.downloadType = builder.downloadType;
        }

        /**
         * Defaults when a setter is not called: empty brandId, empty id collections,
         * failOnNotFound true, NORMAL priority, the device id read from DeviceUtils at
         * construction, and download type "DOWNLOAD"; request and accountId stay null and the
         * other booleans stay false.
         */
        public static final class SkuRequestConfigBuilder {
            private CategoryResponse request;
            private String brandId = "";
            private Collection<String> secretIds = Collections.emptySet();
            private Collection<String> excludedIds = Collections.emptySet();
            private Collection<String> extraIds = Collections.emptySet();
            private boolean generic;
            private boolean forceRefresh;
            private boolean failOnNotFound;
            private boolean skipTemplateCheck;
            private NetworkTaskManager.TaskPriority priority;
            private boolean resetLocal;
            private String accountId;
            private boolean fromCache;
            private boolean useNetworkCache;
            private boolean keepCache;
            private String deviceId;
            private String downloadType;

            SkuRequestConfigBuilder() {
                this.failOnNotFound = true;
                this.priority = NetworkTaskManager.TaskPriority.NORMAL;
                this.deviceId = DeviceUtils.getDeviceId();
                this.downloadType = "DOWNLOAD";
            }

            /**
             * Every field is overwritten from config, so the defaults set first never survive into
             * the copy, though DeviceUtils.getDeviceId() is still called.
             */
            SkuRequestConfigBuilder(SkuRequestConfig config) {
                this.failOnNotFound = true;
                this.priority = NetworkTaskManager.TaskPriority.NORMAL;
                this.deviceId = DeviceUtils.getDeviceId();
                this.downloadType = "DOWNLOAD";
                this.request = config.request;
                this.brandId = config.brandId;
                this.secretIds = config.secretIds;
                this.excludedIds = config.excludedIds;
                this.extraIds = config.extraIds;
                this.generic = config.generic;
                this.forceRefresh = config.forceRefresh;
                this.failOnNotFound = config.failOnNotFound;
                this.skipTemplateCheck = config.skipTemplateCheck;
                this.resetLocal = config.resetLocal;
                this.priority = config.priority;
                this.accountId = config.accountId;
                this.fromCache = config.fromCache;
                this.useNetworkCache = config.useNetworkCache;
                this.keepCache = config.keepCache;
                this.deviceId = config.deviceId;
                this.downloadType = config.downloadType;
            }

            SkuRequestConfig.SkuRequestConfigBuilder setRequest(CategoryResponse request) {
                this.request = request;
                return this;
            }

            SkuRequestConfig.SkuRequestConfigBuilder setBrandId(String brandId) {
                this.brandId = brandId;
                return this;
            }

            /**
             * Stores the reference as given; create passes SkuManager3's extraSkuIds, so if that
             * collection is mutable, later changes to it are visible through the built config.
             */
            SkuRequestConfig.SkuRequestConfigBuilder setSecretIds(Collection<String> secretIds) {
                this.secretIds = secretIds;
                return this;
            }

            SkuRequestConfig.SkuRequestConfigBuilder setExcludedIds(Collection<String> excludedIds) {
                this.excludedIds = excludedIds;
                return this;
            }

            SkuRequestConfig.SkuRequestConfigBuilder setExtraIds(Collection<String> extraIds) {
                this.extraIds = extraIds;
                return this;
            }

            SkuRequestConfig.SkuRequestConfigBuilder setGeneric(boolean generic) {
                this.generic = generic;
                return this;
            }

            SkuRequestConfig.SkuRequestConfigBuilder setForceRefresh(boolean forceRefresh) {
                this.forceRefresh = forceRefresh;
                return this;
            }

            SkuRequestConfig.SkuRequestConfigBuilder setFailOnNotFound(boolean failOnNotFound) {
                this.failOnNotFound = failOnNotFound;
                return this;
            }

            SkuRequestConfig.SkuRequestConfigBuilder setSkipTemplateCheck(boolean skipTemplateCheck) {
                this.skipTemplateCheck = skipTemplateCheck;
                return this;
            }

            SkuRequestConfig.SkuRequestConfigBuilder setPriority(NetworkTaskManager.TaskPriority priority) {
                this.priority = priority;
                return this;
            }

            SkuRequestConfig.SkuRequestConfigBuilder setResetLocal(boolean resetLocal) {
                this.resetLocal = resetLocal;
                return this;
            }

            SkuRequestConfig.SkuRequestConfigBuilder setAccountId(String accountId) {
                this.accountId = accountId;
                return this;
            }

            SkuRequestConfig.SkuRequestConfigBuilder setFromCache(boolean fromCache) {
                this.fromCache = fromCache;
                return this;
            }

            SkuRequestConfig.SkuRequestConfigBuilder setUseNetworkCache(boolean useNetworkCache) {
                this.useNetworkCache = useNetworkCache;
                return this;
            }

            SkuRequestConfig.SkuRequestConfigBuilder setKeepCache(boolean keepCache) {
                this.keepCache = keepCache;
                return this;
            }

            SkuRequestConfig.SkuRequestConfigBuilder setDeviceId(String deviceId) {
                this.deviceId = deviceId;
                return this;
            }

            public SkuRequestConfig.SkuRequestConfigBuilder setDownloadType(String downloadType) {
                this.downloadType = downloadType;
                return this;
            }

            /**
             * Each call yields a new config from the builder's current fields, so the builder can
             * be changed and built again.
             */
            SkuRequestConfig build() {
                return new SkuRequestConfig(this);
            }
        }
    }

    RequestSkuTask(SkuRequestConfig config) {
        this.config = config;
    }

    /**
     * Source choice: generic requests go through SkuMetadataQuery, which receives this task so it
     * can check cancellation; otherwise useNetworkCache picks the all-SKUs cache, and the paged
     * cache is used when it is false. The networkScheduler only governs the stages after the
     * source, because it is applied with observeOn.
     */
    public Single<SkuTaskResult<SkuBundle>> requestSkuMetadata(Scheduler networkScheduler) {
        // A generic request needs a CategoryResponse; without one the method returns an error
        // result at once and no network source is built.
        if (config.generic && config.request == null) {
            NullPointerException e = new NullPointerException();
            Log.error(TAG, "requestSkuMetadataByStatus error", e);
            return Single.just(new SkuTaskResult<>(e));
        }
        ConsultationModeUnit.log(SKU_MANAGER_TAG, "begine query sku metadata, isGeneric= " + config.generic + ", brandId=" + config.brandId + ", setting.secretIds=" + config.secretIds);

        // Only the paged request's result is turned into a sync plan here.
        Single<SkuCaches.SkuCacheResult> source = config.generic
                ? SkuMetadataQuery.querySkus(config, this)
                : config.useNetworkCache
                ? new NetworkCache.AllSkusCache(config).setPriority(config.priority).build()
                : new NetworkCache.PagedSkusCache(config).setPriority(config.priority).build()
                .map(task -> buildSyncPlan(task));

        // Example: a successful flow that ends with two stale SKUs becomes a SkuBundle holding
        // those two plus config.accountId; an error result passes through with its error
        // unchanged.
        return runSyncFlow(source, networkScheduler).map(result -> wrapSkuBundle(result));
    }

    /**
     * Produces the SkuCacheResult whose resetRequired, retiredSkus and skus fields syncLocalSkus
     * reads next.
     */
    private static SkuCaches.SkuCacheResult buildSyncPlan(Collection<SkuMetadata> metadataList) throws Exception {
        return new SkuCaches.SkuCacheBuilder(metadataList).build();
    }

    /**
     * The cast of get() to a collection of SkuMetadata matches what runSyncFlow produces on
     * success, which is checkSkuStatus's notSyncSkus list.
     */
    private SkuTaskResult<SkuBundle> wrapSkuBundle(SkuTaskResult metadataList) throws Exception {
        if (!metadataList.isPresent()) {
            return new SkuTaskResult<>(metadataList.getError());
        }
        return new SkuTaskResult<>(new SkuBundle(config.accountId, (Collection<SkuMetadata>) metadataList.get()));
    }

    /**
     * Pairs the SKUs that still need syncing with the account they were requested for.
     */
    static final class SkuBundle {
        final String accountId;
        final Collection<SkuMetadata> skus;

        private SkuBundle(String accountId, Collection<SkuMetadata> skus) {
            this.accountId = accountId;
            this.skus = skus;
        }
    }

    /**
     * retry(2) resubscribes the source up to twice more, so a failing source is tried at most
     * three times. Because retry sits before the two maps, failures inside syncLocalSkus or
     * checkSkuStatus are not retried. onErrorReturn catches those failures and any from the source
     * and turns them into an error result, so this Single does not signal an error through
     * onError.
     */
    private Single<SkuTaskResult<Collection<SkuMetadata>>> runSyncFlow(Single<SkuCaches.SkuCacheResult> source, Scheduler networkScheduler) {
        return source
                .observeOn(networkScheduler)
                .retry(2L)
                .map(task -> syncLocalSkus(task))
                .map(task -> checkSkuStatus(task))
                .onErrorReturn(task -> new SkuTaskResult<>(task));
    }

    /**
     * Applies the local side effects before the status check. When resetRequired is set it clears
     * SkuManager3's memory cache, and when retiredSkus is not empty it marks them deleted for
     * config.accountId, passing an immutable copy. It then hands on the skus from the same result.
     */
    private Collection<SkuMetadata> syncLocalSkus(SkuCaches.SkuCacheResult args) throws Exception {
        ConsultationModeUnit.log(SKU_MANAGER_TAG, "get all sku metadata from server, check if need reset or mark delete");
        if (args.resetRequired) {
            ConsultationModeUnit.log(SKU_MANAGER_TAG, "reset SkuManager data");
            SkuManager3.getInstance().resetMemoryCache();
        }
        if (!CollectionUtils.isEmpty(args.retiredSkus)) {
            ConsultationModeUnit.log(SKU_MANAGER_TAG, "mark retired sku as deleted");
            SkuManager3.markSkuDeleted(ImmutableList.copyOf(args.retiredSkus), config.accountId);
        }
        ConsultationModeUnit.log(SKU_MANAGER_TAG, "finish reset or mark delete, continue next flow");
        return args.skus;
    }


    /**
     * An empty list counts as a missing template and fails the whole flow. Each SKU goes into a
     * bucket by status: NOT_FOUND guids are collected, the first NOT_SUPPORT aborts at once, OK
     * SKUs are split by SkuManager.isSkuUpToDate (which also takes forceRefresh), and any other
     * status is dropped. Example with failOnNotFound false and statuses OK-current, OK-stale and
     * NOT_FOUND: the result holds only the stale SKU, the current one is unmarked as deleted, and
     * the missing guid is only logged.
     */
    private SkuTaskResult<Collection<SkuMetadata>> checkSkuStatus(Collection<SkuMetadata> metadataList) throws Exception {
        if (CollectionUtils.isEmpty(metadataList)) {
            throw new YMKNetworkAPI.TemplateNotFoundException("GetSkusResponse is null");
        }
        ConsultationModeUnit.log(SKU_MANAGER_TAG, "begin check sku metadata status");
        Collection<String> notFound = new LinkedList<>();
        Collection<SkuMetadata> okSkus = new ArrayList<>();
        Collection<SkuMetadata> notSyncSkus = new ArrayList<>();

        for (SkuMetadata metadata : metadataList) {
            switch (metadata.getStatus()) {
                case NOT_FOUND:
                    notFound.add(metadata.getGuid());
                    continue;
                case NOT_SUPPORT:
                    throw new YMKNetworkAPI.TemplateNotSupportException(metadata.toString());
                case OK:
                    if (SkuManager.isSkuUpToDate(metadata, config.forceRefresh)) {
                        okSkus.add(metadata);
                    } else {
                        notSyncSkus.add(metadata);
                    }
                    continue;
                default:
                    continue;
            }
        }

        ConsultationModeUnit.log(SKU_MANAGER_TAG, "finish check sku metadata status");
        // With failOnNotFound true, one missing guid fails the flow even when every other SKU is
        // fine, and the unmarking of okSkus below never runs.
        if (!notFound.isEmpty()) {
            Log.e(TAG, "sku not found: " + notFound);
            if (config.failOnNotFound) {
                throw new YMKNetworkAPI.TemplateNotFoundException(notFound.toString());
            }
        }

        // SKUs that are already up to date are taken out of the deleted state but are not
        // returned; only notSyncSkus go back to the caller.
        if (!CollectionUtils.isEmpty(okSkus)) {
            SkuManager3.unmarkSkuDeleted(ImmutableList.copyOf(Collections2.transform(okSkus, SkuMetadata::getGuid)));
        }
        ConsultationModeUnit.log(SKU_MANAGER_TAG, "return sku metadata and wrap in Result");
        return new SkuTaskResult<>(notSyncSkus);
    }
    
}

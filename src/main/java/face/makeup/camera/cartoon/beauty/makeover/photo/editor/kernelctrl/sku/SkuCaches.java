/*
 * Decides whether SKU data can be served from local storage or must come from a server response.
 * Each of the three strategies pairs checkExpiry, which asks SkuManager whether a refresh is due,
 * with loadFromCache, which succeeds only when every requested SKU resolves locally. Its
 * processResponse may push the fetched SKUs into SkuManager before returning their metadata.
 * SkuIdsCacheStrategy wraps its output in a SkuCacheResult built through SkuCacheBuilder, which
 * records whether the data came from cache. The other strategies return the metadata collection
 * directly.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku;

import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.helper.ViewHelper;
import com.pf.common.network.cache.ExpiryStatus;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CategoryResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.sku.GetSkusResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.sku.SkuListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.DataHandlers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class SkuCaches {

    /**
     * Collects the SKU collection and optional flags before freezing them into a SkuCacheResult.
     * Unset options keep their defaults: empty id and removed lists, and false for fromCache and
     * resetRequired.
     */
    static final class SkuCacheBuilder {
        private final Collection<SkuMetadata> skuCollection;
        private Collection<String> ids = Collections.emptyList();
        private boolean fromCache;
        private boolean resetRequired;
        private Collection<String> removedSkus = Collections.emptyList();

        SkuCacheBuilder(Collection<SkuMetadata> collection) {
            this.skuCollection = ViewHelper.checkNotNull(collection);
        }

        SkuCacheBuilder markFromCache() {
            this.fromCache = true;
            return this;
        }

        /** The held SKU data is stale (language changed or consultation expired) and is reset. */
        SkuCacheBuilder evictAll() {
            this.resetRequired = true;
            return this;
        }

        /** The SKUs stored for the account that the server no longer lists; they are marked deleted. */
        SkuCacheBuilder setRemovedSkus(Collection<String> removedSkus) {
            this.removedSkus = ViewHelper.checkNotNull(removedSkus);
            return this;
        }

        SkuCacheBuilder withIds(Collection<String> ids) {
            // ImmutableList.copyOf takes a snapshot, so later changes to the caller's collection
            // do not reach the result; it also rejects null elements.
            this.ids = ImmutableList.copyOf(ids);
            return this;
        }

        /**
         * The builder can be built more than once; each result shares the same collection
         * references.
         */
        SkuCacheResult build() {
            return new SkuCacheResult(this);
        }
    }

    public static final class SkuCacheResult {
        final Collection<SkuMetadata> skus;
        final boolean fromCache;
        final Collection<String> ids;
        final boolean resetRequired;
        final Collection<String> retiredSkus;

        /**
         * Private, so a result is only created through SkuCacheBuilder.build; fields take the
         * builder's references as they are at build time.
         */
        private SkuCacheResult(SkuCacheBuilder builder) {
            this.skus = builder.skuCollection;
            this.fromCache = builder.fromCache;
            this.ids = builder.ids;
            this.resetRequired = builder.resetRequired;
            // The builder's removedSkus is exposed under the name retiredSkus.
            this.retiredSkus = builder.removedSkus;
        }
    }

    public static final class GetSkuTreeByTypeDataHandler
            extends DataHandlers.CachedDataHandler<SkuListResponse, SkuListResponse> {

        public GetSkuTreeByTypeDataHandler(CategoryResponse categoryResponse, String type, RequestSkuTask.SkuRequestConfig config) {
            super(SkuManager.SkuTreeCache.create(categoryResponse, type, config));
        }

        @Override
        public ExpiryStatus checkExpiry() {
            // Expiry is decided entirely by the parent handler; the override only logs the flag.
            final ExpiryStatus check = super.checkExpiry();
            Log.debug("GetSkuTreeByTypeDataHandler", "is sku tree expired " + check.expired);
            return check;
        }
    }

    public static final class SkuListCacheStrategy extends CacheStrategies.Strategy<Collection<SkuMetadata>, GetSkusResponse> {
        private final Collection<SkuListResponse.SkuInfo2> skuEntries;
        private final RequestSkuTask.SkuRequestConfig config;

        public SkuListCacheStrategy(Collection<SkuListResponse.SkuInfo2> list, RequestSkuTask.SkuRequestConfig config) {
            this.skuEntries = ViewHelper.checkNotNull(list);
            this.config = ViewHelper.checkNotNull(config);
        }

        @Override
        public ExpiryStatus checkExpiry() {
            // Expiry depends on both the listed entries and the account, so the same list can be
            // fresh for one account and stale for another.
            return new ExpiryStatus.Builder().setExpired(SkuManager.shouldRefreshSkuTree(skuEntries, config.accountId)).build();
        }

        private static String skuIdOf(SkuListResponse.SkuInfo2 skuInfo2) {
            return ViewHelper.checkNotNull(skuInfo2).getSkuGuid();
        }

        @Override
        public ListenableFuture<Collection<SkuMetadata>> loadFromCache() {
            // Collections2.transform and filter return lazy views, so the guid lookups and null
            // filtering run again whenever the views are iterated or sized.
            final Collection<String> skuIds = Collections2.transform(skuEntries, input -> skuIdOf(input));
            final Collection<SkuMetadata> skuMetadata = Collections2.filter(SkuManager.createSkuMetadataList(skuIds, config.accountId), Predicates.notNull());
            // Any SKU missing locally is filtered out as null and shrinks the size. For example, 3
            // entries with 2 found gives 2 != 3, which is a cache miss. An empty entry list is
            // also always a miss.
            if (CollectionUtils.isEmpty(skuMetadata) || skuMetadata.size() != skuEntries.size()) {
                return Futures.immediateFailedFuture(new DataHandlers.CacheMissingException());
            }

            return Futures.immediateFuture(skuMetadata);
        }

        @Override
        public Collection<SkuMetadata> processResponse(GetSkusResponse response) {
            // Refresh the cached sku status only when a device id is present.
            if (!android.text.TextUtils.isEmpty((CharSequence) config.deviceId)) {
                SkuManager.updateAllSku(response.getSkus(), Collections.emptySet(), config);
            }

            // The response metadata is returned whether or not the status update above ran.
            return response.getSkuMetadata();
        }
    }

    public static final class SkuListByIdsCacheStrategy extends CacheStrategies.Strategy<Collection<SkuMetadata>, GetSkusResponse> {
        private final RequestSkuTask.SkuRequestConfig cacheKey;
        public SkuListByIdsCacheStrategy(RequestSkuTask.SkuRequestConfig cacheKey) {
            this.cacheKey = ViewHelper.checkNotNull(cacheKey);
        }

        @Override
        public ExpiryStatus checkExpiry() {
            return new ExpiryStatus.Builder().setExpired(SkuManager.needsRefresh()).build();
        }

        @Override
        public ListenableFuture<Collection<SkuMetadata>> loadFromCache() {
            // Loading repeats the expiry test, so a stale store fails here even if checkExpiry was
            // not consulted. The failure is a plain RuntimeException rather than
            // CacheMissingException.
            if(SkuManager.needsRefresh()) {
                return Futures.immediateFailedFuture(new RuntimeException("cache miss"));
            }

            List<SkuMetadata> list = new ArrayList<>();
            // Stops at the first id with no local metadata, because the size check below already
            // makes that a miss. For example, with ids [a, b, c] and b missing, the list holds
            // only a and 1 != 3 fails. An empty id collection gives 0 == 0 and succeeds with an
            // empty list.
            for(String ids : cacheKey.excludedIds) {
                SkuMetadata skusMetadata = SkuManager.getSkuMetadata(ids, cacheKey.accountId);
                if(skusMetadata != null) {
                    list.add(skusMetadata);
                } else {
                    break;
                }
            }
            if(list.size()!=cacheKey.excludedIds.size()) {
                return Futures.immediateFailedFuture(new RuntimeException("cache miss"));
            }
            return Futures.immediateFuture(list);
        }

        @Override
        public Collection<SkuMetadata> processResponse(GetSkusResponse response) {
            // Refresh the cached sku status only when a device id is present.
            if (!android.text.TextUtils.isEmpty((CharSequence) cacheKey.deviceId)) {
                // Unlike the other strategies, the config's extraIds are passed along instead of
                // an empty set.
                SkuManager.updateAllSku(response.getSkus(), cacheKey.extraIds, cacheKey);
            }

            return response.getSkuMetadata();
        }
    }

    public static final class SkuIdsCacheStrategy extends CacheStrategies.Strategy<SkuCacheResult, GetSkusResponse> {
        private final Collection<String> skuIds;
        private final RequestSkuTask.SkuRequestConfig cacheKey;

        public SkuIdsCacheStrategy(Collection<String> skuIds, RequestSkuTask.SkuRequestConfig skuRequestContext) {
            this.skuIds = ViewHelper.checkNotNull(skuIds);
            this.cacheKey = ViewHelper.checkNotNull(skuRequestContext);
        }

        @Override
        public ExpiryStatus checkExpiry() {
            return new ExpiryStatus.Builder().setExpired(SkuManager.needsRefresh()).build();
        }

        @Override
        public ListenableFuture<SkuCacheResult> loadFromCache() {
            final Collection<SkuMetadata> skuMetadata = Collections2.filter(SkuManager.createSkuMetadataList(skuIds, cacheKey.accountId), Predicates.notNull());
            // Same all-or-nothing rule as the list strategy: an empty result or any unresolved id
            // is reported as CacheMissingException.
            if (CollectionUtils.isEmpty(skuMetadata) || skuMetadata.size() != skuIds.size()) {
                return Futures.immediateFailedFuture(new DataHandlers.CacheMissingException());
            }

            // Only fromCache is set; ids, resetRequired and the removed list keep their empty
            // defaults.
            return Futures.immediateFuture(new SkuCacheBuilder(skuMetadata).markFromCache().build());
        }

        @Override
        public SkuCacheResult processResponse(GetSkusResponse response) {
            // Results built from a response leave fromCache false, which is how callers can tell
            // fresh data from cached data.
            final SkuCacheBuilder builder = new SkuCacheBuilder(response.getSkuMetadata());

            // Refresh the cached sku status only when a device id is present.
            if (!android.text.TextUtils.isEmpty((CharSequence) cacheKey.deviceId)) {
                SkuManager.updateAllSku(response.getSkus(), Collections.emptySet(), cacheKey);
            }

            return builder.build();
        }
    }
}

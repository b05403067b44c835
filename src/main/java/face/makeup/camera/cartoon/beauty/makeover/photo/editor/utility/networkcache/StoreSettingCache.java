/*
 * Fetches a brand store's setting through a cache strategy. Request.build wraps the brand and
 * store's SkuManager.BrandStoreSettingCache in a Handler. It hands that Handler and the network
 * single from NetworkCache.fetch to the inherited strategy together. The Handler reports the cache
 * as expired only when nothing loads from it, serves the kept response, and routes each network
 * response through cache.process.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.network.cache.ExpiryStatus;
import com.pf.common.utility.CacheStrategies;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.StoreRequests;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.StoreSettingResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager;

import io.reactivex.Single;

public class StoreSettingCache {

    /**
     * The store setting of a brand's store. The response is kept per brand and store (see
     * SkuManager.getBrandStoreSetting), and the cache strategy decides whether a kept one is used.
     */
    public static final class Request extends NetworkCache.BaseRequestTask<StoreSettingResponse> {
        private final String brandId;
        private final String storeId;

        public Request(String brandId, String storeId) {
            this.brandId = brandId;
            this.storeId = storeId;
        }

        @Override
        public Single<StoreSettingResponse> build() {
            // The handler and the network source go to strategy.apply in one call, so the strategy
            // can choose between the kept response and a fetch.
            return strategy.apply(new Handler(SkuManager.BrandStoreSettingCache.create(brandId, storeId)),
                    execute(NetworkCache.fetch(StoreRequests.createRequest(brandId, storeId), StoreRequests.createResponseConverter())));
        }
    }

    /** Expired while nothing is kept; a network response is kept before it is passed on. */
    private static final class Handler extends CacheStrategies.Strategy<StoreSettingResponse, StoreSettingResponse> {
        /**
         * Scoped to one brand and store, and created anew for each build call.
         */
        private final SkuManager.BrandStoreSettingCache cache;

        Handler(SkuManager.BrandStoreSettingCache cache) {
            this.cache = cache;
        }

        @Override
        public ExpiryStatus checkExpiry() {
            // Each check performs a fresh load, so a kept response never counts as expired here,
            // however old it is.
            return new ExpiryStatus.Builder().setExpired(cache.load() == null).build();
        }

        @Override
        public ListenableFuture<StoreSettingResponse> loadFromCache() {
            StoreSettingResponse cached = cache.load();
            // An empty cache gives a failed future with IllegalStateException, never a future
            // holding null.
            return cached == null ? Futures.immediateFailedFuture(new IllegalStateException("no store setting kept"))
                    : Futures.immediateFuture(cached);
        }

        @Override
        public StoreSettingResponse processResponse(StoreSettingResponse response) {
            // Whatever cache.process returns, rather than the raw network response, is what gets
            // passed on.
            return cache.process(response);
        }
    }
}

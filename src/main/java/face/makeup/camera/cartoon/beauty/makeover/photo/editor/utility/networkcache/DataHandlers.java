/*
 * Turns each request's network response into its task's result, and decides for each request
 * whether a stored copy can serve instead. CachedDataHandler reads and writes through a
 * CacheProviders.CacheSource and treats a null load as expired. NetworkHandler always reports
 * expired and a failed cache read, so its cache path never yields a result unless a subclass
 * overrides both methods. The makeup metadata handlers keep their own store in the MakeupTable
 * SQLite table, which several other handlers also fill as a side effect of their responses. Where
 * the server's response class differs from the task's result class, reparse or a Gson round trip
 * rebuilds the needed class from the JSON.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.network.cache.ExpiryStatus;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.eventtemplate.TemplateInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MakeupCategory;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MakeupItemMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MakeupTable;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.catalog.ProductListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.catalog.SkincareListInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.AdConfigResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.BaseResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CategoryListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CategoryResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ColorResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CustomerInfoResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CustomerListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.FileListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.FilterListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.GetCustomerInfoResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.GetLauncherFeedResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.GetResultPagesResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.GetSubscriptionIdsResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.GuidListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.IdsInfoResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ItemListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.LanguageConfigResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.LuxuryStatusResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.MakeupCategoryResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.MakeupCollectionListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.MakeupItemsResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.NoticeListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.PageListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.PayloadListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ResultListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.SettingsResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ShopTheLookResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ShoppingLinksResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.StartupConfigResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.StoreSettingResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.TreeResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.VendorListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.BannerAdUnitCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ModifiedDateCacheUtils;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The data handlers of NetworkCache's tasks: each is the cache strategy of one request, telling
 * whether its cached copy is still good, loading that copy, and turning (and caching) the network
 * response into the task's result. The caches are CacheProviders' cache sources.
 */
public final class DataHandlers {
    /**
     * Holds only nested types and a static helper, so no instance is ever made.
     */
    private DataHandlers() {
    }

    /** The cached copy is missing or incomplete, so the network must be asked. */
    public static final class CacheMissingException extends Exception {
        /**
         * Used by every loadFromCache path in this class when the stored copy is absent, so
         * callers can tell a cache miss from other failures by type.
         */
        public CacheMissingException() {
            super("cache missing");
        }

        /**
         * MakeupMetadataHandler.build uses this form to put the guids it asked for into the
         * message.
         */
        public CacheMissingException(String message) {
            super(message);
        }
    }

    /**
     * A handler whose cache is one of CacheProviders' cache sources: the cache counts as expired
     * when it holds nothing (each provider drops what outlived its own expiry), and the network
     * response is stored through the source, which gives the result.
     */
    public abstract static class CachedDataHandler<Result, Response> extends CacheStrategies.Strategy<Result, Response> {
        /**
         * A raw source, so the casts to Result below are unchecked. A source whose load or store
         * yields another type does not fail here; it fails later, wherever the caller uses the
         * result as Result.
         */
        @SuppressWarnings("rawtypes")
        protected final CacheProviders.CacheSource helper;

        /**
         * Sources taken from JSONCacheProviders.INSTANCE are shared by every handler of that
         * class. Per-URL, per-key or per-guid sources are built new for each handler.
         */
        @SuppressWarnings("rawtypes")
        protected CachedDataHandler(CacheProviders.CacheSource helper) {
            this.helper = helper;
        }

        /**
         * Expired exactly when loadCached gives null, which covers both an empty source and a load
         * that threw a RuntimeException. This does a full load, and loadFromCache does another
         * one.
         */
        @Override
        public ExpiryStatus checkExpiry() {
            return new ExpiryStatus.Builder().setExpired(loadCached() == null).build();
        }

        /**
         * Both futures are already complete, so the load runs on the calling thread. A miss
         * becomes a failed future holding CacheMissingException rather than a null result.
         */
        @Override
        public ListenableFuture<Result> loadFromCache() {
            Result cached = loadCached();
            return cached == null ? Futures.immediateFailedFuture(new CacheMissingException()) : Futures.immediateFuture(cached);
        }

        @SuppressWarnings("unchecked")
        protected Result loadCached() {
            // A RuntimeException from the source is logged and read as a miss, so a broken cache
            // entry sends the task to the network instead of failing it. Subclasses that override
            // this method, as LauncherFeedHandler does, lose this catch.
            try {
                return (Result) helper.load();
            } catch (RuntimeException e) {
                Log.e("DataHandlers", "cache load failed", e);
                return null;
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public Result processResponse(Response response) {
            // The result is whatever store returns, not the response itself, so a source that
            // converts on store (for example from CustomerInfoResponse to GetCustomerInfoResponse)
            // decides the result's type. Exceptions thrown by store are not caught here.
            return (Result) helper.store(response);
        }
    }

    /** A handler with no cache: the network result is the task's result (converted if need be). */
    public abstract static class NetworkHandler<Result, Response> extends CacheStrategies.Strategy<Result, Response> {
        @Override
        public ExpiryStatus checkExpiry() {
            // Always expired, so the freshness check never picks the cache. MakeupMetadataHandler,
            // MetadataHandler and PromotionPageHandler override this and loadFromCache to add
            // their own store.
            return new ExpiryStatus.Builder().setExpired(true).build();
        }

        @Override
        public ListenableFuture<Result> loadFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }
    }

    /** The network response unchanged, never cached. */
    public static class GenericHandler<T> extends NetworkHandler<T, T> {
        @Override
        public T processResponse(T response) {
            // The same object is returned, so the result and the response are one instance.
            return response;
        }
    }

    /** Rebuilds a response of another class from the JSON of the given one. */
    static <T> T reparse(BaseResponse response, JsonFactory<T> factory) {
        try {
            // A null JSON becomes "{}", so the factory still builds an object, just one with no
            // fields set. Any exception from the factory, checked or not, becomes an unchecked
            // IllegalStateException out of processResponse. For example, SettingsHandler passes
            // ShoppingLinksResponse::new here.
            return factory.create(response.getJson() == null ? "{}" : response.getJson().toString());
        } catch (Exception e) {
            throw new IllegalStateException("cannot read response", e);
        }
    }

    /**
     * Declares throws Exception so constructor references whose constructors throw checked
     * exceptions, such as JSONException, fit here.
     */
    interface JsonFactory<T> {
        T create(String json) throws Exception;
    }

    // ---- handlers with a cache ----

    public static final class ColorHandler extends CachedDataHandler<ColorResponse, ColorResponse> {
        public ColorHandler() {
            // A new built-in color source is made per handler, unlike the shared
            // JSONCacheProviders sources.
            super(new CacheProviders.BuiltInColorHelper());
        }
    }

    public static final class CategoryHandler extends CachedDataHandler<CategoryResponse, CategoryResponse> {
        public CategoryHandler() {
            // Every CategoryHandler shares the one statusHelper source, so all of them read and
            // write the same cached copy.
            super(CacheProviders.JSONCacheProviders.INSTANCE.statusHelper);
        }
    }

    public static final class TreeHandler extends CachedDataHandler<TreeResponse, TreeResponse> {
        public TreeHandler(MakeupItemTreeManager.DisplayMakeupType displayType) {
            // The source is built per display type, so each display type has its own cached tree.
            super(new CacheProviders.MakeupTreeHelper(displayType));
        }
    }

    public static final class NoticeListHandler extends CachedDataHandler<NoticeListResponse, NoticeListResponse> {
        public NoticeListHandler(String url) {
            // The source is keyed by the request URL, so each URL has its own cached list.
            super(new CacheProviders.NoticeHelper(url));
        }
    }

    public static final class FileListHandler extends CachedDataHandler<FileListResponse, FileListResponse> {
        public FileListHandler(String url) {
            // Also keyed by URL, like NoticeListHandler.
            super(new CacheProviders.DownloadItemHelper(url));
        }
    }

    public static final class MakeupItemsHandler extends CachedDataHandler<MakeupItemsResponse, MakeupItemsResponse> {
        public MakeupItemsHandler(String url) {
            super(new CacheProviders.MakeupItemListHelper(url));
        }

        @Override
        public MakeupItemsResponse processResponse(MakeupItemsResponse response) {
            // The items go into MakeupTable before the source stores the response, so later
            // metadata reads by guid can be served from the table. If this save throws, the
            // response is never cached.
            MakeupMetadataHandler.save(response.getItems());
            return super.processResponse(response);
        }
    }

    /** Customer info per request URL, kept in the periodic customer-info cache. */
    public static final class CustomerInfoHandler extends CachedDataHandler<GetCustomerInfoResponse, CustomerInfoResponse> {
        public CustomerInfoHandler(String url) {
            // The Result and Response types differ here, so the per-URL source's store is what
            // turns the response into a GetCustomerInfoResponse.
            super(new CacheProviders.CustomerInfoHelper(url));
        }
    }

    /** The launcher feed's card ids. */
    public static final class LauncherFeedHandler extends CachedDataHandler<List<String>, GetLauncherFeedResponse> {
        public LauncherFeedHandler() {
            // The source holds the whole feed response, while the task's result is only its card
            // ids.
            super(new CacheProviders.LauncherFeedHelper());
        }

        @Override
        protected List<String> loadCached() {
            // There is no RuntimeException catch here, unlike the base loadCached, so a throwing
            // source propagates out of checkExpiry and loadFromCache. Anything other than a
            // GetLauncherFeedResponse, including null, counts as a miss.
            Object cached = helper.load();
            return cached instanceof GetLauncherFeedResponse ? cardIds((GetLauncherFeedResponse) cached) : null;
        }

        @Override
        public List<String> processResponse(GetLauncherFeedResponse response) {
            // If store returns something other than a feed response, such as null, the ids come
            // from the raw response instead, so a failed store still gives a result.
            Object stored = helper.store(response);
            return cardIds(stored instanceof GetLauncherFeedResponse ? (GetLauncherFeedResponse) stored : response);
        }

        private static List<String> cardIds(GetLauncherFeedResponse response) {
            // Keeps the feed's order and any duplicates, and skips null items and items without a
            // card id. For example, [a, null, {cardId null}, b] gives [a, b]. A null result list
            // gives an empty list, which is non-null and so counts as a valid cached result.
            List<String> ids = new ArrayList<>();
            if (response.getResultList() != null) {
                for (GetLauncherFeedResponse.ResultListItem item : response.getResultList()) {
                    if (item != null && item.cardId != null) {
                        ids.add(item.cardId);
                    }
                }
            }
            return ids;
        }
    }

    public static final class GuidListHandler extends CachedDataHandler<GuidListResponse, GuidListResponse> {
        public GuidListHandler() {
            // Shares the productsForPerfectColorCacheHelper source with any other user of that
            // singleton field.
            super(CacheProviders.JSONCacheProviders.INSTANCE.productsForPerfectColorCacheHelper);
        }
    }

    public static final class VendorListHandler extends CachedDataHandler<VendorListResponse, VendorListResponse> {
        public VendorListHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.skuBrandOrderCacheHelper);
        }
    }

    public static final class BannerHandler extends CachedDataHandler<CategoryListResponse, CategoryListResponse> {
        private final String type;
        private final String placement;

        public BannerHandler(String type, String placement) {
            // The source does not depend on type or placement, so banners of every type and
            // placement share the one bannerCacheHelper source.
            super(CacheProviders.JSONCacheProviders.INSTANCE.bannerCacheHelper);
            this.type = type;
            this.placement = placement;
        }

        @Override
        public CategoryListResponse processResponse(CategoryListResponse response) {
            // type and placement only reach this debug line; what is cached and returned is
            // decided by the shared source.
            Log.d("DataHandlers", "banner " + type + " for " + placement);
            return super.processResponse(response);
        }
    }

    public static final class AdConfigHandler extends CachedDataHandler<AdConfigResponse, AdConfigResponse> {
        public AdConfigHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.racingModeHelper);
        }
    }

    public static final class DefaultConfigHandler extends CachedDataHandler<ItemListResponse, ItemListResponse> {
        public DefaultConfigHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.topNMakeupCollectionHelper);
        }
    }

    public static final class SkuSetTypeHandler extends CachedDataHandler<SkuSetListResponse, SkuSetListResponse> {
        public SkuSetTypeHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.skuSetIDListHelper);
        }
    }

    public static final class SkincareListHandler extends CachedDataHandler<SkincareListInfo, SkincareListInfo> {
        public SkincareListHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.skincareStatusCacheHelper);
        }
    }

    /** The templates of the ids, each cached by id. */
    public static final class TemplateInfoHandler extends CachedDataHandler<List<TemplateInfo>, FilterListResponse> {
        public TemplateInfoHandler(Collection<String> guids) {
            // The source is built from the guids, and its store must turn the FilterListResponse
            // into the List of TemplateInfo the task expects.
            super(new CacheProviders.ItemListHelper(guids));
        }
    }

    /** A makeup collection's items, cached under the request's payload. */
    public static final class PayloadListHandler extends CachedDataHandler<PayloadListResponse, MakeupCollectionListResponse> {
        public PayloadListHandler(String payload) {
            // The source is keyed by the request's payload, so each payload has its own cached
            // collection.
            super(new CacheProviders.MakeupCollectionHelper(payload));
        }

        @Override
        public PayloadListResponse processResponse(MakeupCollectionListResponse response) {
            // A response that is already a PayloadListResponse is used as is. Any other response
            // is serialized with Gson and read back as PayloadListResponse, so only fields whose
            // JSON names match carry over, and the rest keep their defaults.
            PayloadListResponse list = response instanceof PayloadListResponse ? (PayloadListResponse) response
                    : face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ApiResponse.GSON
                    .fromJson(face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ApiResponse.GSON
                            .toJson(response), PayloadListResponse.class);
            return super.processResponse(list);
        }
    }

    // ---- makeup item metadata, kept in the MakeupItem table ----

    /** The metadata of the guids from the MakeupItem table; fails with CacheMissingException unless all are there. */
    public static final class MakeupMetadataHandler extends NetworkHandler<List<MakeupItemMetadata>, MakeupItemsResponse> {
        private final List<String> guids;

        public MakeupMetadataHandler(List<String> guids) {
            // The guids are copied, so later changes to the caller's list do not change what is
            // checked. A null collection throws at construction.
            this.guids = new ArrayList<>(guids);
        }

        @Override
        public ExpiryStatus checkExpiry() {
            // Runs the full per-guid database read. loadFromCache runs it again, so a fresh check
            // costs two reads.
            return new ExpiryStatus.Builder().setExpired(load(guids) == null).build();
        }

        @Override
        public ListenableFuture<List<MakeupItemMetadata>> loadFromCache() {
            List<MakeupItemMetadata> items = load(guids);
            return items == null ? Futures.immediateFailedFuture(new CacheMissingException()) : Futures.immediateFuture(items);
        }

        @Override
        public List<MakeupItemMetadata> processResponse(MakeupItemsResponse response) {
            // Returns the response's list as given, including items that save skipped for having
            // no guid. A null list is returned as null.
            save(response.getItems());
            return response.getItems();
        }

        /** The stored metadata, as a single that fails when any guid is not stored. */
        public Single<List<MakeupItemMetadata>> build() {
            // The read is deferred until subscription and runs on whatever scheduler the
            // subscriber uses. A missing guid reaches the subscriber as a CacheMissingException
            // error naming all the requested guids.
            return Single.fromCallable(() -> {
                List<MakeupItemMetadata> items = load(guids);
                if (items == null) {
                    throw new CacheMissingException("makeup items not stored: " + guids);
                }
                return items;
            });
        }

        static List<MakeupItemMetadata> load(List<String> guids) {
            // All or nothing: the first guid with no row, or with stored JSON that
            // MakeupItemMetadata cannot parse, makes the whole result null. The output follows the
            // order of guids, and a repeated guid gives a repeated entry. An empty guid list gives
            // an empty list, which counts as present.
            SQLiteDatabase db = DatabaseAccessor.getReadableDatabase3();
            MakeupTable.prepare(db);
            List<MakeupItemMetadata> out = new ArrayList<>();
            for (String guid : guids) {
                // Where a guid has several rows, Tid DESC makes the one with the highest Tid win.
                // For example, rows with Tid 3 and 5 give the Json of Tid 5. The
                // try-with-resources closes the cursor even on the early returns.
                try (Cursor cursor = db.query(MakeupTable.TABLE, new String[]{"Json"}, "Guid = ?", new String[]{guid}, null, null, "Tid DESC")) {
                    if (!cursor.moveToFirst()) {
                        return null;
                    }
                    out.add(new MakeupItemMetadata(cursor.getString(0)));
                } catch (org.json.JSONException e) {
                    return null;
                }
            }
            return out;
        }

        static void save(List<MakeupItemMetadata> items) {
            // Returns before opening the database, so empty responses cause no write.
            if (items == null || items.isEmpty()) {
                return;
            }
            SQLiteDatabase db = DatabaseAccessor.getWritableDatabase3();
            MakeupTable.prepare(db);
            for (MakeupItemMetadata item : items) {
                // Items without a guid cannot be read back by load, so they are not written.
                if (item == null || item.getGuid() == null || item.getGuid().isEmpty()) {
                    continue;
                }
                ContentValues cv = new ContentValues();
                cv.put("Tid", item.getTid());
                cv.put("Guid", item.getGuid());
                cv.put("Json", item.getJson().toString());
                // CONFLICT_REPLACE replaces a row that clashes with the table's constraints
                // instead of failing. There is no transaction, so rows written before an exception
                // stay written.
                db.insertWithOnConflict(MakeupTable.TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }

    /** The metadata of the guids, stored for later cache reads. */
    public static final class MetadataHandler extends NetworkHandler<List<MakeupItemMetadata>, MakeupItemsResponse> {
        private final List<String> guids;

        public MetadataHandler(Collection<String> guids) {
            // Same store and rules as MakeupMetadataHandler, but it accepts any Collection and
            // copies its iteration order.
            this.guids = new ArrayList<>(guids);
        }

        @Override
        public ExpiryStatus checkExpiry() {
            // Expired unless every guid has a parsable row in MakeupTable. The read is all or
            // nothing, as in MakeupMetadataHandler.load.
            return new ExpiryStatus.Builder().setExpired(MakeupMetadataHandler.load(guids) == null).build();
        }

        @Override
        public ListenableFuture<List<MakeupItemMetadata>> loadFromCache() {
            List<MakeupItemMetadata> items = MakeupMetadataHandler.load(guids);
            return items == null ? Futures.immediateFailedFuture(new CacheMissingException()) : Futures.immediateFuture(items);
        }

        @Override
        public List<MakeupItemMetadata> processResponse(MakeupItemsResponse response) {
            MakeupMetadataHandler.save(response.getItems());
            return response.getItems();
        }
    }

    /** The items of the tree's sub categories, stored for later cache reads. */
    public static final class MakeupItemsByTreeHandler extends NetworkHandler<List<MakeupItemMetadata>, MakeupItemsResponse> {
        private final Object subCategories;

        public MakeupItemsByTreeHandler(Object subCategories) {
            // The sub categories are only held; processResponse does not read them.
            this.subCategories = subCategories;
        }

        @Override
        public List<MakeupItemMetadata> processResponse(MakeupItemsResponse response) {
            // Keeps NetworkHandler's cache methods, so this handler always goes to the network.
            // The items it saves let a later MetadataHandler or MakeupMetadataHandler for the same
            // guids be served from the table.
            MakeupMetadataHandler.save(response.getItems());
            return response.getItems();
        }
    }

    // ---- handlers without a cache ----

    public static final class SubscriptionIdsHandler extends NetworkHandler<ArrayList<String>, GetSubscriptionIdsResponse> {
        @Override
        public ArrayList<String> processResponse(GetSubscriptionIdsResponse response) {
            // A null result becomes a new empty list. Otherwise the response's own list instance
            // is returned.
            return response.result == null ? new ArrayList<>() : response.result;
        }
    }

    /** The customers' status; customerId names the customer asked for (the request carries none). */
    public static final class CustomerStatusHandler extends NetworkHandler<CustomerListResponse, CustomerListResponse> {
        private final long customerId;

        public CustomerStatusHandler(long customerId) {
            this.customerId = customerId;
        }

        @Override
        public CustomerListResponse processResponse(CustomerListResponse response) {
            // customerId appears only in this debug line, so the response is not filtered by
            // customer.
            Log.d("DataHandlers", "customer status for " + customerId);
            // The customer list is kept where the logo download reads it.
            ModifiedDateCacheUtils.CUSTOMER_STATUS.setCache(response.getJson());
            // Returned unchanged after its JSON is written to the cache.
            return response;
        }
    }

    public static final class LuxuryStatusHandler extends NetworkHandler<LuxuryStatusResponse, StartupConfigResponse> {
        private final long customerId;

        public LuxuryStatusHandler(long customerId) {
            this.customerId = customerId;
        }

        @Override
        public LuxuryStatusResponse processResponse(StartupConfigResponse response) {
            // The result pairs the customerId given at construction with the startup config's
            // JSON, so the same response read for different ids gives different results.
            return new LuxuryStatusResponse(customerId, response.getJson());
        }
    }

    public static final class LanguageConfigHandler extends NetworkHandler<LanguageConfigResponse, LanguageConfigResponse> {
        private final BannerAdUnitCache bannerAdUnitCache;

        public LanguageConfigHandler(BannerAdUnitCache bannerAdUnitCache) {
            this.bannerAdUnitCache = bannerAdUnitCache;
        }

        @Override
        public LanguageConfigResponse processResponse(LanguageConfigResponse response) {
            // The response object itself is the result.
            return response;
        }
    }

    /** The shopping links of the settings response. */
    public static final class SettingsHandler extends NetworkHandler<ShoppingLinksResponse, SettingsResponse> {
        private final BannerAdUnitCache bannerAdUnitCache;

        public SettingsHandler(BannerAdUnitCache bannerAdUnitCache) {
            this.bannerAdUnitCache = bannerAdUnitCache;
        }

        @Override
        public ShoppingLinksResponse processResponse(SettingsResponse response) {
            // Only the settings JSON carries over into the ShoppingLinksResponse. A null JSON
            // gives a ShoppingLinksResponse built from "{}".
            return reparse(response, ShoppingLinksResponse::new);
        }
    }

    public static final class ResultListHandler extends NetworkHandler<ResultListResponse, ResultListResponse> {
        private final BannerAdUnitCache bannerAdUnitCache;

        public ResultListHandler(BannerAdUnitCache bannerAdUnitCache) {
            this.bannerAdUnitCache = bannerAdUnitCache;
        }

        @Override
        public ResultListResponse processResponse(ResultListResponse response) {
            return response;
        }
    }

    public static final class StoreSettingHandler extends NetworkHandler<StoreSettingResponse, StoreSettingResponse> {
        private final String type;
        private final String subType;

        public StoreSettingHandler(String type, String subType) {
            this.type = type;
            this.subType = subType;
        }

        @Override
        public StoreSettingResponse processResponse(StoreSettingResponse response) {
            return response;
        }
    }

    /** The pages of the ids, kept per id in the promotion page cache. */
    public static final class PromotionPageHandler extends NetworkHandler<PageListResponse.PageLookup, IdsInfoResponse> {
        private final Collection<String> pageIds;

        public PromotionPageHandler(Collection<String> pageIds) {
            // Copied, so the ids checked against the cache stay fixed after construction.
            this.pageIds = new ArrayList<>(pageIds);
        }

        @Override
        public ExpiryStatus checkExpiry() {
            // Expired unless every requested id has a cached page; loadPages is all or nothing.
            return new ExpiryStatus.Builder().setExpired(loadPages() == null).build();
        }

        @Override
        public ListenableFuture<PageListResponse.PageLookup> loadFromCache() {
            PageListResponse.PageLookup pages = loadPages();
            return pages == null ? Futures.immediateFailedFuture(new CacheMissingException()) : Futures.immediateFuture(pages);
        }

        private PageListResponse.PageLookup loadPages() {
            // Stops at the first id with no cached JSON and returns null, even if other pages are
            // cached. An empty id list gives an empty lookup, which counts as fresh.
            Map<String, PageListResponse.PageInfo> pages = new HashMap<>();
            for (String id : pageIds) {
                org.json.JSONObject json = CacheProviders.JSONCacheProviders.INSTANCE.promotionPageCache.get(id);
                if (json == null) {
                    return null;
                }
                pages.put(id, new PageListResponse.PageInfo(json));
            }
            return PageListResponse.PageLookup.of(pages);
        }

        @Override
        public PageListResponse.PageLookup processResponse(IdsInfoResponse response) {
            // A response that is already a PageListResponse is used directly. Otherwise its JSON
            // is rebuilt into one through reparse.
            PageListResponse list = response instanceof PageListResponse ? (PageListResponse) response
                    : reparse(response, PageListResponse::new);
            for (String id : pageIds) {
                PageListResponse.PageInfo page = list.getPage(id);
                // Only ids that came back with a non-empty JSON object are cached. For example,
                // asking for [p1, p2] when the response holds only p1 caches p1, and the next
                // check still reports expired because p2 is missing.
                if (page != null && page.json != null && page.json.length() > 0) {
                    CacheProviders.JSONCacheProviders.INSTANCE.promotionPageCache.put(id, page.json);
                }
            }
            // The result is built from the whole response, not from the cache entries just
            // written.
            return PageListResponse.PageLookup.fromResponse(list);
        }
    }

    public static final class ResultPagesHandler extends NetworkHandler<GetResultPagesResponse, GetResultPagesResponse> {
        private final Collection<String> pageKeys;

        public ResultPagesHandler(Collection<String> pageKeys) {
            // Unlike the other handlers, the collection is kept by reference rather than copied.
            this.pageKeys = pageKeys;
        }

        @Override
        public GetResultPagesResponse processResponse(GetResultPagesResponse response) {
            return response;
        }
    }

    public static final class ShopTheLookHandler<N extends BaseResponse> extends NetworkHandler<ShopTheLookResponse, N> {
        private final BannerAdUnitCache cache;

        public ShopTheLookHandler(BannerAdUnitCache cache) {
            this.cache = cache;
        }

        @Override
        public ShopTheLookResponse processResponse(N response) {
            // Same rule as PayloadListHandler: an instance of the target class passes through, and
            // anything else is rebuilt from its JSON by reparse, with null JSON read as "{}".
            return response instanceof ShopTheLookResponse ? (ShopTheLookResponse) response : reparse(response, ShopTheLookResponse::new);
        }
    }

    /** The categories of the response. */
    public static final class MakeupCategoryHandler extends NetworkHandler<List<MakeupCategory>, MakeupCategoryResponse> {
        private final Object items;

        public MakeupCategoryHandler(Object items) {
            this.items = items;
        }

        @Override
        public List<MakeupCategory> processResponse(MakeupCategoryResponse response) {
            // Null categories become a new empty list, so callers never see null. The items given
            // at construction are not read here.
            return response.getCategories() == null ? new ArrayList<>() : response.getCategories();
        }
    }

    /**
     * This class and the generic handlers below add nothing to GenericHandler, so each returns the
     * network response unchanged and never caches.
     */
    public static final class WarmUpHandler extends GenericHandler<String> {
    }

    public static final class S3UploadHandler<T> extends GenericHandler<T> {
    }

    public static final class SkuSetListHandler<T> extends GenericHandler<T> {
    }

    public static final class AiUploadHandler<T> extends GenericHandler<T> {
    }

    public static final class ServerTimeHandler<T> extends GenericHandler<T> {
    }

    public static final class AiBaUploadHandler<T> extends GenericHandler<T> {
    }

    public static final class StoreHandler<T> extends GenericHandler<T> {
    }

    public static final class PayloadHandler<T> extends GenericHandler<T> {
    }

    public static final class RecommendHandler<T> extends GenericHandler<T> {
    }

    public static final class BrandActivationHandler<T> extends GenericHandler<T> {
    }

    public static final class CatalogHandler<T> extends GenericHandler<T> {
    }

    /**
     * Returns the response unchanged; the refs given at construction are not read by
     * processResponse.
     */
    public static final class ProductListHandler extends NetworkHandler<ProductListResponse, ProductListResponse> {
        private final Object refs;

        public ProductListHandler(Object refs) {
            this.refs = refs;
        }

        @Override
        public ProductListResponse processResponse(ProductListResponse response) {
            return response;
        }
    }

    public static final class ContestListHandler<T> extends GenericHandler<T> {
        private final Object ids;

        /**
         * Only holds the ids; results come from GenericHandler's unchanged pass-through.
         */
        public ContestListHandler(Object ids) {
            this.ids = ids;
        }
    }

    public static final class BeautyCategoryHandler<N extends BaseResponse> extends NetworkHandler<face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.BeautyCategoryResponse, N> {
        private final CategoryResponse status;

        public BeautyCategoryHandler(CategoryResponse status) {
            this.status = status;
        }

        @Override
        public face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.BeautyCategoryResponse processResponse(N response) {
            // The result pairs the category status given at construction with the response's raw
            // JSON. It does not check the response's class.
            return new face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.BeautyCategoryResponse(status, response.getJson());
        }
    }

    /** The items of one category page (the response's "result" array). */
    public static final class CategoryItemsHandler<N extends BaseResponse>
            extends NetworkHandler<Collection<face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.category.CategoryItem>, N> {
        private final CategoryResponse status;
        private final long categoryId;
        private final int offset;
        private final int limit;

        public CategoryItemsHandler(CategoryResponse status, long categoryId, int offset, int limit) {
            this.status = status;
            this.categoryId = categoryId;
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        public Collection<face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.category.CategoryItem> processResponse(N response) {
            List<face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.category.CategoryItem> items = new ArrayList<>();
            // A null JSON, or a JSON without a "result" array, gives an empty list rather than an
            // error.
            org.json.JSONArray array = response.getJson() == null ? null : response.getJson().optJSONArray("result");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // optJSONObject gives null for entries that are not objects, so those entries
                    // are skipped. For example, [{...}, 5, null, {...}] yields two items, in array
                    // order.
                    org.json.JSONObject item = array.optJSONObject(i);
                    if (item != null) {
                        // Each item is tagged with the categoryId given at construction, whatever
                        // the JSON says. offset and limit do not trim the list.
                        items.add(new face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.category.CategoryItem(categoryId, item));
                    }
                }
            }
            return items;
        }
    }
}

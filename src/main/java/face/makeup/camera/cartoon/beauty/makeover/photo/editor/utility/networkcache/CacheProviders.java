/*
 * Builds and owns the app's disk-backed caches for server responses, together with the helper
 * objects that read and write them. The JSONCacheProviders singleton creates each provider once,
 * registers it in a list and exposes it to the helpers. A full refresh clears that whole list,
 * while invalidateAllCaches clears only the status cache and the three tree caches. Helpers
 * implement CacheSource: load() reads the cached data and turns it into a response object, and
 * store() persists a fresh network response and returns the value callers should use. Expiry and
 * validity rules live in the provider subclasses near the end, each of which names its preferences
 * store and primary key.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pf.common.cache.CachePreference;
import com.pf.common.cache.provider.CacheInfo;
import com.pf.common.cache.provider.CacheProvider;
import com.pf.common.cache.provider.JsonPreferenceCacheProvider;
import com.pf.common.cache.provider.KeyedJsonCacheProvider;
import com.pf.common.cache.provider.KeyedStringCacheProvider;
import com.pf.common.cache.provider.PeriodicNetworkCacheProvider;
import com.pf.common.cache.provider.StringPreferenceCacheProvider;
import com.pf.common.utility.DatabaseSharedPreferences;
import com.pf.common.utility.KeyValuePreferences;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.category.CategoryTable;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MakeupTable;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.eventtemplate.TemplateInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.NetworkManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.AdConfigResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ApiResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.BaseResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CategoryListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CategoryResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ColorResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.FileListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.FilterListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.GetCustomerInfoResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.GetLauncherFeedResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.GuidListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ItemListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.MakeupItemsResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.NoticeListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.PayloadListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.TreeResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.VendorListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.catalog.BrandUpdateResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.catalog.SkincareListInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.TemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.MoreMakeupActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class CacheProviders {

    /**
     * Runs the full clear on AsyncTask's shared thread pool and returns at once. The future
     * completes with true after clearAll finishes, or fails with whatever clearAll threw, so a
     * caller that needs empty caches must wait on it before reading.
     */
    public static ListenableFuture<Boolean> refreshAllCachesAsync() {
        ListenableFutureTask<Boolean> interpreterTask = ListenableFutureTask.create(() -> refreshAllCaches());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(interpreterTask);
        return interpreterTask;
    }

    /**
     * Returns true whenever clearAll completes without throwing. If this is the first access to
     * INSTANCE, the enum is initialised here, which creates every provider before any of them is
     * cleared.
     */
    private static Boolean refreshAllCaches() throws Exception{
        JSONCacheProviders.INSTANCE.clearAll();
        return true;
    }

    /**
     * Runs on the calling thread and is narrower than a full refresh. Only the one-hour status
     * cache and the full, edit and live tree caches are emptied; every other registered cache
     * keeps its data.
     */
    public static void invalidateAllCaches() {
        JSONCacheProviders.INSTANCE.statusHelper.getCache().clear();
        JSONCacheProviders.INSTANCE.fullTree.clear();
        JSONCacheProviders.INSTANCE.editTree.clear();
        JSONCacheProviders.INSTANCE.liveTree.clear();
    }

    /**
     * Enum singleton that holds one instance of each provider. The JVM initialises an enum
     * constant once, on first use, so every helper that reads INSTANCE fields shares the same
     * provider objects.
     */
    public enum JSONCacheProviders {
        INSTANCE;
        /**
         * Registry that clearAll walks. A provider created in the constructor but never added here
         * would keep its data through a full refresh.
         */
        private final List<CacheProvider> all = new ArrayList<>();

        final JsonPreferenceCacheProvider fullTree;
        final JsonPreferenceCacheProvider editTree;
        final JsonPreferenceCacheProvider liveTree;
        final KeyedJsonCacheProvider downloadItemCache;
        final KeyedJsonCacheProvider noticeCache;
        final KeyedJsonCacheProvider getMakeupItemListCache;
        public final KeyedJsonCacheProvider promotionPageCache;
        final JsonPreferenceCacheProvider getBuiltInColorCache;
        public final JsonPreferenceCacheProvider getLauncherFeedCache;
        public final PeriodicNetworkCacheProvider getCustomerInfoCache;
        /**
         * Created by a field initializer, which Java runs before the constructor body. Its cache
         * therefore already exists when the constructor registers it as the first entry of all.
         */
        public final StatusHelper statusHelper = new StatusHelper(new StatusCache());

        final SkincareStatusCacheHelper skincareStatusCacheHelper;

        final SkincareDataListCacheHelper skincareDataListCacheHelper;

        final KeyedStringCacheProvider skincareBrandCache;
        final KeyedStringCacheProvider skincareProductCache;
        final PerfectColorProductsHelper productsForPerfectColorCacheHelper;
        final SkuBrandOrderCacheHelper skuBrandOrderCacheHelper;

        final BannerCacheHelper bannerCacheHelper;
        final RacingModeHelper racingModeHelper;
        final KeyedJsonCacheProvider filterCacheProvider;
        final KeyedStringCacheProvider makeupCollectionProvider;
        final SkuSetIdListHelper skuSetIDListHelper;
        final TopNMakeupCollectionHelper topNMakeupCollectionHelper;


        /**
         * Creates the providers one at a time and registers each right after it is created.
         * Counting the helper-owned caches reached through getCache(), all ends up with 23 entries
         * in this order, and every final cache field of the enum is among them.
         */
        JSONCacheProviders() {
            all.add(statusHelper.getCache());

            fullTree = new FullTreeCache();
            all.add(fullTree);

            editTree = new EditTreeCache();
            all.add(editTree);

            liveTree = new LiveTreeCache();
            all.add(liveTree);

            downloadItemCache = new DownloadItemCache();
            all.add(downloadItemCache);

            noticeCache = new NoticeCache();
            all.add(noticeCache);

            getMakeupItemListCache = new MakeupItemListCache();
            all.add(getMakeupItemListCache);

            promotionPageCache = new PromotionPageCache();
            all.add(promotionPageCache);

            getBuiltInColorCache = new BuiltInColorCache();
            all.add(getBuiltInColorCache);

            getLauncherFeedCache = new LauncherFeedPreferenceProvider();
            all.add(getLauncherFeedCache);

            getCustomerInfoCache = new CustomerInfoCache();
            all.add(getCustomerInfoCache);

            //DB
            skincareStatusCacheHelper = SkincareStatusCacheHelper.create();
            // Helper-owned caches are registered through getCache(), because the field holds the
            // helper rather than the provider. This is what lets a full clear reach them.
            all.add(skincareStatusCacheHelper.getCache());


            // The validity condition of this cache reads skincareStatusCacheHelper through
            // INSTANCE only when the condition is evaluated, not while the provider is being
            // constructed here.
            skincareDataListCacheHelper = SkincareDataListCacheHelper.create();
            all.add(skincareDataListCacheHelper.getCache());

            skincareBrandCache = new SkincareBrandCache();
            all.add(skincareBrandCache);
            skincareProductCache = new SkincareProductCache();
            all.add(skincareProductCache);

            productsForPerfectColorCacheHelper = PerfectColorProductsHelper.create();
            all.add(productsForPerfectColorCacheHelper.getCache());

            skuBrandOrderCacheHelper = SkuBrandOrderCacheHelper.create();
            all.add(skuBrandOrderCacheHelper.getCache());

            bannerCacheHelper = BannerCacheHelper.create();
            all.add(bannerCacheHelper.getCache());


            racingModeHelper = RacingModeHelper.create();
            all.add(racingModeHelper.getCache());

            // Filter
            filterCacheProvider = new FilterCache();
            all.add(filterCacheProvider);

            makeupCollectionProvider = new MakeupCollectionCache();
            all.add(makeupCollectionProvider);

            skuSetIDListHelper = SkuSetIdListHelper.create();
            all.add(skuSetIDListHelper.getCache());

            topNMakeupCollectionHelper = TopNMakeupCollectionHelper.create();
            all.add(topNMakeupCollectionHelper.getCache());
        }

        /**
         * Clears providers in registration order. An exception from any provider ends the loop, so
         * providers later in the list are left untouched, and the exception reaches the future
         * returned by refreshAllCachesAsync.
         */
        void clearAll() {
            for (CacheProvider cache : all) {
                cache.clear();
            }
        }
    }

    /**
     * Contract shared by every helper. load returns what is currently cached, or null where the
     * helper cannot build a result; store takes a fresh network response, persists it (or applies
     * it) and returns the value to hand back to the caller.
     */
    public interface CacheSource<Result, NetworkResponse> {
        Result load();
        Result store(NetworkResponse networkResponse);
    }

    /**
     * Addresses one entry of the periodic customer-info provider, chosen by the key passed to the
     * constructor; the keyed base class treats that provider as a keyed JSON cache.
     */
    static class CustomerInfoHelper extends KeyedCacheHelper<GetCustomerInfoResponse, GetCustomerInfoResponse> {

        protected CustomerInfoHelper(String key) {
            super(key, JSONCacheProviders.INSTANCE.getCustomerInfoCache);
        }

        @Override
        protected GetCustomerInfoResponse parse(JSONObject json) {
            return parseResponse(json);
        }

        /**
         * Rebuilds the response from the JSON text. A null json, which is what a missing entry
         * produces, throws NullPointerException on toString; the catch turns that, and any failure
         * in the constructor, into null.
         */
        protected GetCustomerInfoResponse parseResponse(JSONObject json) {
            try {
                return new GetCustomerInfoResponse(json.toString());
            } catch (Throwable e) {
                return null;
            }
        }
    }

    /**
     * A response kept as JSON text in a cache provider: process() takes a network response and says
     * what to keep (usually saving it), load() reads the kept one back (null when none).
     */
    public abstract static class JsonCacheProvider<Result, Response> {
        protected final com.google.gson.Gson gson;
        protected final com.google.gson.reflect.TypeToken<Result> type;
        protected final com.pf.common.cache.provider.CacheProvider provider;

        protected JsonCacheProvider(com.google.gson.Gson gson, com.google.gson.reflect.TypeToken<Result> type,
                                    com.pf.common.cache.provider.CacheProvider provider) {
            this.gson = gson;
            this.type = type;
            this.provider = provider;
        }

        /**
         * Abstract and never called by the base class, so a subclass that needs the value kept
         * must call save itself.
         */
        public abstract Result process(Response response);

        /**
         * Serialises with the declared generic type, so generic fields keep their full types. A
         * null result is passed to the provider as null, not as the text that Gson would produce
         * for it.
         */
        public void save(Result result) {
            provider.putCachedValue(result == null ? null : gson.toJson(result, type.getType()));
        }

        /**
         * Missing or zero-length text gives null without reaching Gson. Any other text must parse
         * as the declared type, otherwise Gson throws.
         */
        public Result load() {
            String json = provider.getCachedValue();
            return json == null || json.isEmpty() ? null : gson.<Result>fromJson(json, type.getType());
        }

        public void clear() {
            provider.clear();
        }
    }

    /**
     * Base for helpers over a single-entry JSON preference cache. It implements the raw
     * CacheSource, so load and store take and return Object, and each subclass casts its argument
     * inside store.
     */
    public abstract static class JsonCacheHelper<Result extends BaseResponse, NetworkResponse extends BaseResponse>
            implements CacheSource {

        protected final JsonPreferenceCacheProvider cache;

        protected JsonCacheHelper(JsonPreferenceCacheProvider cache) {
            this.cache = cache;
        }

        protected abstract Result parse(JSONObject json);

        /**
         * Parses whatever the provider returns for its one entry. Every subclass shown maps a
         * missing or malformed entry to null rather than throwing.
         */
        public Result fetch() {
            return parse(cache.get());
        }

        @Override
        public Object load() {
            return fetch();
        }

        public JsonPreferenceCacheProvider getCache() {
            return cache;
        }

    }

    /**
     * Keyed counterpart: one provider holds many entries, and this helper reads and writes only
     * the entry named by key. Several helpers with different keys can share the same provider.
     */
    public abstract static class KeyedCacheHelper<Result extends BaseResponse, NetworkResponse extends BaseResponse>
            implements CacheSource {
        protected final KeyedJsonCacheProvider cache;
        public final String key;

        KeyedCacheHelper(String key, KeyedJsonCacheProvider cache) {
            this.cache = cache;
            this.key = key;
        }

        protected abstract Result parse(JSONObject json);

        public KeyedJsonCacheProvider getCache() {
            return cache;
        }

        /**
         * A missing key reaches parse as whatever the provider returns for it; the subclasses
         * shown convert that case to null.
         */
        public Result fetch() {
            return parse(cache.get(key));
        }

        @Override
        public Object load() {
            return fetch();
        }

        /**
         * Raw bridge from CacheSource. The cast to BaseResponse is checked, so an argument that is
         * not a response fails with ClassCastException before anything is written; the cast to the
         * type parameter is unchecked.
         */
        @Override
        public Object store(Object response) {
            return store((NetworkResponse) (BaseResponse) response);
        }

        /**
         * Writes the raw JSON under key and then parses that same JSON. The caller gets a fresh
         * Result built by parse rather than the response object itself, and a parse failure
         * returns null even though the entry has already been written.
         */
        public Result store(NetworkResponse response) {
            cache.put(key, response.getJson());
            return parse(response.getJson());
        }
    }

    /**
     * Like TypedCacheHelper, but over a keyed string store: each key holds one Gson-serialised
     * value. Subclasses provide store.
     */
    public abstract static class KeyedPreferenceCacheHelper<Result, NetworkResponse>
            implements CacheSource<Result, NetworkResponse> {
        private final Gson gson;
        protected final KeyedStringCacheProvider cache;
        private final Type type;
        public final String key;

        protected KeyedPreferenceCacheHelper(
                String key,
                Gson gson,
                TypeToken<NetworkResponse> type,
                KeyedStringCacheProvider cache) {
            this.gson = gson;
            this.cache = cache;
            this.type = type.getType();
            this.key = key;
        }

        public KeyedStringCacheProvider getCache() {
            return cache;
        }

        /**
         * The type given to Gson is the NetworkResponse token; the one subclass shown uses the
         * same class for both type parameters. Gson returns null for a null string, so an absent
         * key loads as null.
         */
        @Override
        public Result load() {
            return gson.fromJson(cache.get(key), type);
        }

        /**
         * Gson serialises with the runtime class of response, not the stored type token.
         */
        public void save(Result response) {
            cache.put(key, gson.toJson(response));
        }
    }

    static class NoticeHelper extends KeyedCacheHelper<NoticeListResponse, NoticeListResponse> {
        NoticeHelper(String key) {
            super(key, JSONCacheProviders.INSTANCE.noticeCache);
        }

        @Override
        protected NoticeListResponse parse(JSONObject json) {
            return parseResponse(json);
        }

        protected NoticeListResponse parseResponse(JSONObject json) {
            try {
                return new NoticeListResponse(json.toString(), new ArrayList<>());
            } catch (Throwable e) {
                return null;
            }
        }
    }

        /**
         * Single-entry cache for BrandUpdateResponse. Its provider is guarded by the skincare
         * status modification time instead of a fixed expiry, and store saves its argument and
         * returns it unchanged.
         */
        public static class SkincareDataListCacheHelper extends TypedCacheHelper<BrandUpdateResponse, BrandUpdateResponse> {
        SkincareDataListCacheHelper(
                Gson gson,
                TypeToken<BrandUpdateResponse> type,
                StringPreferenceCacheProvider cache
        ) {
            super(gson, type, cache);
        }

        @Override
        public BrandUpdateResponse store(BrandUpdateResponse networkResponse) {
            save(networkResponse);
            return networkResponse;
        }

        /**
         * Wires Gson, the type token and the condition-guarded provider together. The anonymous
         * TypeToken subclass captures the full generic type so that it is available at runtime.
         */
        static SkincareDataListCacheHelper create() {
            return new SkincareDataListCacheHelper(
                    ApiResponse.GSON,
                    new TypeToken<BrandUpdateResponse>() {
                    },
                    new SkincareDataListPreferenceProvider()
            );
        }


    }

    private static class SkincareDataListPreferenceProvider extends YMKStringPreferenceCacheProvider {
        @Override
        protected CachePreference createPreference() {
            final SkincareDataListPreferenceProvider self = this;
            // Uses the same preferences name as the skincare status provider; the two entries
            // differ only by primary key. PrimaryKey resolves to the enum of the string-provider
            // base class. The method reference acts as the condition factory and receives the
            // store and the primary key.
            return new CachePreference.Builder(
                    new KeyValuePreferences(DatabaseSharedPreferences.create("face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.SkincareStatusCacheProvider")),
                    PrimaryKey.SKINCARE_DATA_LIST.key
            ).addCondition(self::buildLastModifiedCache)
                    .build();
        }

        // Outdated once the cached skincare status reports a newer list modification time.
        private CachePreference.Condition buildLastModifiedCache(KeyValuePreferences kvp, String key) {
            // Keeps the last-seen list modification time under the primary key plus a suffix, in
            // the same store as the cached list.
            return new CachePreference.Condition(kvp, key + "_last_modified") {

                @Override
                protected boolean isInvalid() {
                    // Example: if the stored time is 100 and the status now reports 200, then 100
                    // < 200 and the entry is outdated. With nothing stored yet, the default -1 is
                    // below any time of 0 or more.
                    return preferences.getLong(key, -1) < lastModifiedTime();
                }

                @Override
                protected void onUpdated() {
                    // Records the status time that is current when the entry is rewritten, so
                    // later checks compare against it.
                    preferences.putLong(key, lastModifiedTime());
                }

                // Any failure counts as time 0. For example, with no status cached, load returns
                // null and the call on it throws. After an update has stored 0, the check 0 < 0 is
                // false, so the entry stays valid until a real time arrives.
                private long lastModifiedTime() {
                    try {
                        return JSONCacheProviders.INSTANCE.skincareStatusCacheHelper.load().getSkincareListLastModified();
                    } catch (Throwable ex) {
                        return 0;
                    }
                }
            };
        }
    }

    /**
     * Holds the skincare status whose list modification time drives the data-list condition above.
     * store saves the response and returns it unchanged.
     */
    public static class SkincareStatusCacheHelper extends TypedCacheHelper<SkincareListInfo, SkincareListInfo> {
        SkincareStatusCacheHelper(
                Gson gson,
                TypeToken<SkincareListInfo> type,
                StringPreferenceCacheProvider cache
        ) {
            super(gson, type, cache);
        }

        @Override
        public SkincareListInfo store(SkincareListInfo networkResponse) {
            save(networkResponse);
            return networkResponse;
        }

        static SkincareStatusCacheHelper create() {
            return new SkincareStatusCacheHelper(
                    ApiResponse.GSON,
                    new TypeToken<SkincareListInfo>() {
                    },
                    new SkincareStatusPreferenceProvider()
            );
        }


    }

    /**
     * Expires after one day and shares its preferences name with the data-list provider, which
     * keeps a separate primary key.
     */
    private static class SkincareStatusPreferenceProvider extends YMKStringPreferenceCacheProvider {
        @Override
        protected CachePreference createPreference() {
            return new CachePreference.Builder(
                    new KeyValuePreferences(DatabaseSharedPreferences.create("face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.SkincareStatusCacheProvider")),
                    PrimaryKey.SKINCARE_STATUS.key
            ).expireAfter(1L, TimeUnit.DAYS)
                    .build();
        }
    }

    /**
     * Base for helpers over a single string preference entry. Values are Gson text: load reads the
     * text back using the NetworkResponse type, and save writes the runtime class of the response.
     * Each subclass shown implements store as save followed by returning its argument.
     */
    public abstract static class TypedCacheHelper<Result, NetworkResponse> implements CacheSource<Result, NetworkResponse> {
        private final Gson gson;
        protected final StringPreferenceCacheProvider cache;
        private final Type type;

        protected TypedCacheHelper(
                Gson gson,
                TypeToken<NetworkResponse> type,
                StringPreferenceCacheProvider cache) {
            this.gson = gson;
            this.cache = cache;
            this.type = type.getType();
        }

        public StringPreferenceCacheProvider getCache() {
            return cache;
        }

        /**
         * Gson returns null for a null string, so an empty cache loads as null; text that does not
         * match the type makes Gson throw.
         */
        public Result load() {
            return gson.fromJson(cache.get(), type);
        }

        public void save(Result response) {
            cache.put(gson.toJson(response));
        }
    }

    /**
     * Keyed string store whose only customisation is its preferences name; it is registered so
     * that a full refresh clears it.
     */
    private static class SkincareBrandCache extends KeyedStringCacheProvider {
        @Override
        protected KeyValuePreferences createStore() {
            return new KeyValuePreferences(DatabaseSharedPreferences.create("face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.SkincareBrandCacheProvider"));
        }
    }

    /**
     * Same pattern as the brand store, with a separate preferences name for products.
     */
    private static class SkincareProductCache extends KeyedStringCacheProvider {
        @Override
        protected KeyValuePreferences createStore() {
            return new KeyValuePreferences(DatabaseSharedPreferences.create("face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.SkincareProductCacheProvider"));
        }
    }

    /**
     * One-day cache for a GuidListResponse; store saves its argument and returns it as is.
     */
    public static class PerfectColorProductsHelper extends TypedCacheHelper<GuidListResponse, GuidListResponse> {
        PerfectColorProductsHelper(
                Gson gson,
                TypeToken<GuidListResponse> type,
                StringPreferenceCacheProvider cache
        ) {
            super(gson, type, cache);
        }

        @Override
        public GuidListResponse store(GuidListResponse networkResponse) {
            save(networkResponse);
            return networkResponse;
        }

        static PerfectColorProductsHelper create() {
            return new PerfectColorProductsHelper(
                    ApiResponse.GSON,
                    new TypeToken<GuidListResponse>() {
                    },
                    new PerfectColorProductsPreferenceProvider()
            );
        }


    }

    /**
     * Uses its own preferences name and expires after one day.
     */
    private static class PerfectColorProductsPreferenceProvider extends YMKStringPreferenceCacheProvider {
        @Override
        protected CachePreference createPreference() {
            return new CachePreference.Builder(
                    new KeyValuePreferences(DatabaseSharedPreferences.create("face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.GetProductsForPerfectColorCacheProvider")),
                    PrimaryKey.GET_PRODUCTS_FOR_PERFECT_COLOR.key
            ).expireAfter(1L, TimeUnit.DAYS)
                    .build();
        }
    }

    /**
     * One-day cache for a VendorListResponse that follows the same save-then-return pattern.
     */
    public static class SkuBrandOrderCacheHelper extends TypedCacheHelper<VendorListResponse, VendorListResponse> {
        SkuBrandOrderCacheHelper(
                Gson gson,
                TypeToken<VendorListResponse> type,
                StringPreferenceCacheProvider cache
        ) {
            super(gson, type, cache);
        }

        @Override
        public VendorListResponse store(VendorListResponse networkResponse) {
            save(networkResponse);
            return networkResponse;
        }

        static SkuBrandOrderCacheHelper create() {
            return new SkuBrandOrderCacheHelper(
                    ApiResponse.GSON,
                    new TypeToken<VendorListResponse>() {
                    },
                    new SkuBrandOrderPreferenceProvider()
            );
        }


    }

    /**
     * Uses its own preferences name and expires after one day.
     */
    private static class SkuBrandOrderPreferenceProvider extends YMKStringPreferenceCacheProvider {
        @Override
        protected CachePreference createPreference() {
            return new CachePreference.Builder(
                    new KeyValuePreferences(DatabaseSharedPreferences.create("face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.GetSkuBrandOrderCacheProvider")),
                    PrimaryKey.GET_SKU_BRAND_ORDER.key
            ).expireAfter(1L, TimeUnit.DAYS)
                    .build();
        }
    }

    /**
     * Caches a CategoryListResponse. PrimaryKey.GET_BANNER here resolves through the
     * string-provider base class, not through the JSON-provider enum that has a constant of the
     * same name.
     */
    public static class BannerCacheHelper extends TypedCacheHelper<CategoryListResponse, CategoryListResponse> {
        BannerCacheHelper(
                Gson gson,
                TypeToken<CategoryListResponse> type,
                StringPreferenceCacheProvider cache
        ) {
            super(gson, type, cache);
        }

        @Override
        public CategoryListResponse store(CategoryListResponse networkResponse) {
            save(networkResponse);
            return networkResponse;
        }

        static BannerCacheHelper create() {
            return new BannerCacheHelper(
                    ApiResponse.GSON,
                    new TypeToken<CategoryListResponse>() {
                    },
                    new BannerPreferenceProvider()
            );
        }


    }

    /**
     * Uses its own preferences name and expires after one day.
     */
    private static class BannerPreferenceProvider extends YMKStringPreferenceCacheProvider {
        @Override
        protected CachePreference createPreference() {
            return new CachePreference.Builder(
                    new KeyValuePreferences(DatabaseSharedPreferences.create("face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.GetBannerCacheProvider")),
                    PrimaryKey.GET_BANNER.key
            ).expireAfter(1L, TimeUnit.DAYS)
                    .build();
        }
    }

    /**
     * Keyed JSON store for filter templates, with one entry per template guid as written by
     * ItemListHelper. It has no expiry of its own.
     */
    private static class FilterCache extends KeyedJsonCacheProvider {
        @Override
        protected KeyValuePreferences createStore() {
            return new KeyValuePreferences("face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.FilterCacheProvider");
        }
    }

    /**
     * One-day cache for an AdConfigResponse that follows the same save-then-return pattern.
     */
    public static class RacingModeHelper extends TypedCacheHelper<AdConfigResponse, AdConfigResponse> {
        RacingModeHelper(
                Gson gson,
                TypeToken<AdConfigResponse> type,
                StringPreferenceCacheProvider cache
        ) {
            super(gson, type, cache);
        }

        @Override
        public AdConfigResponse store(AdConfigResponse networkResponse) {
            save(networkResponse);
            return networkResponse;
        }

        static RacingModeHelper create() {
            return new RacingModeHelper(
                    ApiResponse.GSON,
                    new TypeToken<AdConfigResponse>() {
                    },
                    new RacingModePreferenceProvider()
            );
        }


    }

    /**
     * Its preferences name is also used by the sku-set-id provider; the two entries differ only by
     * primary key.
     */
    private static class RacingModePreferenceProvider extends YMKStringPreferenceCacheProvider {
        @Override
        protected CachePreference createPreference() {
            return new CachePreference.Builder(
                    new KeyValuePreferences(DatabaseSharedPreferences.create("face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.GetRacingModeProvider")),
                    PrimaryKey.GET_RACING_MODE.key
            ).expireAfter(1L, TimeUnit.DAYS)
                    .build();
        }
    }

    /**
     * One-day cache for an ItemListResponse; store saves its argument and returns it unchanged.
     */
    static class TopNMakeupCollectionHelper extends TypedCacheHelper<ItemListResponse, ItemListResponse> {
        TopNMakeupCollectionHelper(
                Gson gson,
                TypeToken<ItemListResponse> type,
                StringPreferenceCacheProvider cache
        ) {
            super(gson, type, cache);
        }

        @Override
        public ItemListResponse store(ItemListResponse response) {
            save(response);
            return response;
        }

        static TopNMakeupCollectionHelper create() {
            return new TopNMakeupCollectionHelper(
                    ApiResponse.GSON,
                    new TypeToken<ItemListResponse>() {
                    },
                    new TopNMakeupCollectionPreferenceProvider()
            );
        }

    }

    /**
     * Uses its own preferences name and expires after one day.
     */
    private static class TopNMakeupCollectionPreferenceProvider extends YMKStringPreferenceCacheProvider {
        @Override
        protected CachePreference createPreference() {
            return new CachePreference.Builder(
                    new KeyValuePreferences(DatabaseSharedPreferences.create("face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.TopNMakeupCollectionCacheProvider")),
                    PrimaryKey.TOP_N_COLLECTION.key
            ).expireAfter(1L, TimeUnit.DAYS)
                    .build();
        }
    }

    /**
     * One-day cache for a SkuSetListResponse that follows the same save-then-return pattern.
     */
    public static class SkuSetIdListHelper extends TypedCacheHelper<SkuSetListResponse, SkuSetListResponse> {
        SkuSetIdListHelper(
                Gson gson,
                TypeToken<SkuSetListResponse> type,
                StringPreferenceCacheProvider cache
        ) {
            super(gson, type, cache);
        }

        @Override
        public SkuSetListResponse store(SkuSetListResponse response) {
            save(response);
            return response;
        }

        static SkuSetIdListHelper create() {
            return new SkuSetIdListHelper(
                    ApiResponse.GSON,
                    new TypeToken<SkuSetListResponse>() {},
                    new SkuSetIdListPreferenceProvider()
            );
        }
    }

    /**
     * Shares its preferences name with the racing-mode provider; the primary key keeps the two
     * entries apart, and each expires after one day.
     */
    private static class SkuSetIdListPreferenceProvider extends YMKStringPreferenceCacheProvider {
        @Override
        protected CachePreference createPreference() {
            return new CachePreference.Builder(
                    new KeyValuePreferences(DatabaseSharedPreferences.create("face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.GetRacingModeProvider")),
                    PrimaryKey.GET_SKU_SET_ID_LIST.key
            ).expireAfter(1L, TimeUnit.DAYS)
                    .build();
        }
    }

    /**
     * Caches filter templates one by one under their guid, so a request for a set of ids can be
     * answered from the cache only when it holds all of them.
     */
    public static final class ItemListHelper implements CacheSource<List<TemplateInfo>, FilterListResponse> {
        private final Collection<String> ids;
        private final KeyedJsonCacheProvider cache;

        ItemListHelper(Collection<String> ids) {
            this.cache = JSONCacheProviders.INSTANCE.filterCacheProvider;
            this.ids = ids;
        }

        // Returns null unless every requested id is cached.
        public List<TemplateInfo> fetchItems() {
            // Example: for ids {"a", "b"} with both cached, two TemplateInfo objects come back in
            // the iteration order of ids. An empty ids collection gives an empty list, because 0
            // equals 0.
            List<TemplateInfo> items = Lists.newArrayList();
            // Any exception while reading an entry or building a TemplateInfo discards the partly
            // built list. A duplicate id produces a duplicate item.
            try {
                for (String id : ids) {
                    items.add(new TemplateInfo(cache.get(id)));
                }
            } catch (Exception e) {
                return null;
            }
            return items.size() == ids.size()? items : null;
        }

        /**
         * Writes one entry per item. A later item with a guid already seen overwrites the earlier
         * entry.
         */
        public void storeItems(List<TemplateInfo> items) {
            for (TemplateInfo item : items) {
                cache.put(item.getGuid(), item.getJson());
            }
        }

        /**
         * Returns the response's own template list rather than re-reading the cache, so the result
         * does not depend on fetchItems succeeding.
         */
        public List<TemplateInfo> storeResponse(FilterListResponse response) {
            storeItems(response.getTemplates());
            return response.getTemplates();
        }

        /**
         * Reports the provider's metadata for the filter store as a whole, not for any single id.
         */
        public CacheInfo getCacheInfo() {
            return cache.getInfo();
        }

        @Override
        public List<TemplateInfo> store(FilterListResponse networkResponse) {
            return storeResponse(networkResponse);
        }

        @Override
        public List<TemplateInfo> load() {
            return fetchItems();
        }

    }

    /**
     * Keeps one PayloadListResponse per key as Gson text in the makeup-collection store; store
     * saves its argument and returns it unchanged.
     */
    static class MakeupCollectionHelper
            extends KeyedPreferenceCacheHelper<PayloadListResponse, PayloadListResponse> {
        protected MakeupCollectionHelper(String key) {
            super(key,
                    ApiResponse.GSON,
                    new TypeToken<PayloadListResponse>() {
                    },
                    JSONCacheProviders.INSTANCE.makeupCollectionProvider);
        }

        @Override
        public PayloadListResponse store(PayloadListResponse networkResponse) {
            save(networkResponse);
            return networkResponse;
        }
    }

    /**
     * Keyed string store with its own preferences name and no expiry set here.
     */
    private static class MakeupCollectionCache extends KeyedStringCacheProvider {
        @Override
        protected KeyValuePreferences createStore() {
            return new KeyValuePreferences(DatabaseSharedPreferences.create("face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.MakeupCollectionCacheProvider"));
        }
    }

    /**
     * Single-entry helper over the launcher feed cache, which expires after one day and is also
     * treated as outdated when the account country changes.
     */
    static final class LauncherFeedHelper extends JsonCacheHelper<GetLauncherFeedResponse, GetLauncherFeedResponse> {

        LauncherFeedHelper() {
            super(JSONCacheProviders.INSTANCE.getLauncherFeedCache);
        }

        protected GetLauncherFeedResponse parseResponse(JSONObject json) {
            try {
                return new GetLauncherFeedResponse(json.toString());
            } catch (Throwable e) {
                return null;
            }
        }

        /**
         * Writes the raw JSON and returns the same object. Unlike KeyedCacheHelper.store, there is
         * no re-parse.
         */
        public GetLauncherFeedResponse storeResponse(GetLauncherFeedResponse response) {
            cache.put(response.getJson());
            return response;
        }

        /**
         * An argument that is not a GetLauncherFeedResponse fails with ClassCastException before
         * anything is written.
         */
        @Override
        public Object store(Object response) {
            return storeResponse((GetLauncherFeedResponse) response);
        }

        @Override
        protected GetLauncherFeedResponse parse(JSONObject json) {
            return parseResponse(json);
        }
    }

    static class MakeupItemListHelper extends KeyedCacheHelper<MakeupItemsResponse, MakeupItemsResponse> {
        MakeupItemListHelper(String key) {
            super(key, JSONCacheProviders.INSTANCE.getMakeupItemListCache);
        }

        @Override
        protected MakeupItemsResponse parse(JSONObject json) {
            return parseResponse(json);
        }

        protected MakeupItemsResponse parseResponse(JSONObject json) {
            try {
                return new MakeupItemsResponse(json.toString());
            } catch (Throwable e) {
                return null;
            }
        }
    }

    static class DownloadItemHelper extends KeyedCacheHelper<FileListResponse, FileListResponse> {
        DownloadItemHelper(String key) {
            super(key, JSONCacheProviders.INSTANCE.downloadItemCache);
        }
        @Override
        protected FileListResponse parse(JSONObject json) {
            return parseResponse(json);
        }

        protected FileListResponse parseResponse(JSONObject json) {
            try {
                return new FileListResponse(json.toString());
            } catch (Throwable e) {
                return null;
            }
        }
    }

    /**
     * The display type chooses the provider, so each tree kind gets its own helper over its own
     * cache. store applies the tree to the database and the tree manager and does not write the
     * cache itself.
     */
    static class MakeupTreeHelper extends JsonCacheHelper<TreeResponse, TreeResponse> {
        private final MakeupItemTreeManager.DisplayMakeupType displayType;

        MakeupTreeHelper(MakeupItemTreeManager.DisplayMakeupType displayType) {
            super(displayType.getCache());
            this.displayType = displayType;
        }

        /**
         * Expects the tree object under "tree". A missing key, a value that is not an object, or a
         * null json all end in null.
         */
        public TreeResponse parseResponse(JSONObject json) {
            try {
                return new TreeResponse(new TreeResponse.CategoryTree((JSONObject) json.get("tree")));
            } catch (Throwable e) {
                return null;
            }
        }

        /**
         * Reads the cached status first and passes it, together with the new tree, to the tree
         * manager. Both tables are prepared on the writable database before the update. The tree
         * version and the badge max ids are recorded only after the update returns, so a failed
         * update leaves both unchanged.
         */
        public TreeResponse applyMakeupTree(TreeResponse response) {
            try {
                final MakeupItemTreeManager treeManager = MakeupItemTreeManager.INSTANCE;
                CategoryResponse statusResponse = JSONCacheProviders.INSTANCE.statusHelper.fetch();

                MakeupTable.prepare(DatabaseAccessor.getWritableDatabase3());
                CategoryTable.prepare(DatabaseAccessor.getWritableDatabase3());
                treeManager.update(displayType, statusResponse, response.getTree());
                PreferenceHelper.put("MAKEUP_TREE_VERSION", TemplateUtils.TREE_VERSION);
                // The max ids come from the tree manager after the update, so the badge state
                // reflects the tree that was just applied.
                final Map<Long, Long> categoryMaxIdMap = treeManager.getCategoryMaxIdMap();
                NetworkManager.getInstance().getBadgeState().updateMaxIds(MoreMakeupActivity.CATEGORY_TYPE, categoryMaxIdMap);
                return response;

            } catch (Throwable e) {
                // Any failure is passed on to the caller, so a tree that was not applied is never
                // reported as applied.
                throw new RuntimeException(e);
            }
        }

        /**
         * Casts without a check of its own; an argument that is not a TreeResponse fails with
         * ClassCastException, which is not wrapped.
         */
        @Override
        public Object store(Object networkResponse) {
            return applyMakeupTree((TreeResponse) networkResponse);
        }

        @Override
        public TreeResponse parse(JSONObject json) {
            return parseResponse(json);
        }
    }

    /**
     * Single-entry helper over the one-hour status cache; applyMakeupTree reads the current status
     * through fetch.
     */
    public static class StatusHelper extends JsonCacheHelper<CategoryResponse, CategoryResponse> {
        StatusHelper(JsonPreferenceCacheProvider cache) {
            super(cache);
        }

        public CategoryResponse parseResponse(JSONObject json) {
            try {
                return new CategoryResponse(json.toString());
            } catch (Throwable e) {
                return null;
            }
        }
        /**
         * Writes the raw JSON and returns the given object without re-parsing it.
         */
        public CategoryResponse storeResponse(CategoryResponse response) {
            cache.put(response.getJson());
            return response;
        }

        @Override
        public Object store(Object response) {
            return storeResponse((CategoryResponse) response);
        }

        @Override
        public CategoryResponse parse(JSONObject json) {
            return parseResponse(json);
        }
    }

    /**
     * Single-entry helper over the one-day built-in color cache.
     */
    static class BuiltInColorHelper extends JsonCacheHelper<ColorResponse, ColorResponse> {
        protected BuiltInColorHelper() {
            super(JSONCacheProviders.INSTANCE.getBuiltInColorCache);
        }

        /**
         * Writes the raw JSON and returns the given object; a later fetch parses a new object from
         * the stored text.
         */
        public ColorResponse storeResponse(ColorResponse response) {
            cache.put(response.getJson());
            return response;
        }

        public ColorResponse parseResponse(JSONObject json) {
            try {
                return new ColorResponse(json.toString());
            } catch (Throwable e) {
                return null;
            }
        }
        @Override
        public Object store(Object networkResponse) {
            return storeResponse((ColorResponse) networkResponse);
        }

        @Override
        public ColorResponse parse(JSONObject json) {
            return parseResponse(json);
        }
    }

    /**
     * Expires after one hour, which is shorter than every other preference cache in this class.
     */
    private static class StatusCache extends YMKJSONPreferenceCacheProvider {
        private StatusCache() {
            super();
        }

        @Override
        protected CachePreference createPreference() {
            return new CachePreference.Builder(new KeyValuePreferences("face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.StatusCacheProvider"),
                    PrimaryKey.STATUS.key).expireAfter(1L, TimeUnit.HOURS).build();
        }
    }

    /**
     * Uses the StatusCacheProvider preferences name shared with StatusCache, with the entries kept
     * apart by primary key, and expires after one day.
     */
    private static class FullTreeCache extends YMKJSONPreferenceCacheProvider {
        private FullTreeCache() {
            super();
        }

        @Override
        protected CachePreference createPreference() {
            return new CachePreference.Builder(new KeyValuePreferences("face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.StatusCacheProvider"),
                    PrimaryKey.FULL_TREE.key).expireAfter(1L, TimeUnit.DAYS).build();
        }
    }

    /**
     * Uses its own preferences name and expires after one day.
     */
    private static class EditTreeCache extends YMKJSONPreferenceCacheProvider {
        private EditTreeCache() {
            super();
        }

        @Override
        protected CachePreference createPreference() {
            return new CachePreference.Builder(new KeyValuePreferences("face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.EditTreeCacheProvider"),
                    PrimaryKey.EDIT_TREE.key).expireAfter(1L, TimeUnit.DAYS).build();
        }
    }

    /**
     * Uses its own preferences name and expires after one day.
     */
    private static class LiveTreeCache extends YMKJSONPreferenceCacheProvider {
        private LiveTreeCache() {
            super();
        }

        @Override
        protected CachePreference createPreference() {
            return new CachePreference.Builder(new KeyValuePreferences("face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.LiveTreeCacheProvider"),
                    PrimaryKey.LIVE_TREE.key).expireAfter(1L, TimeUnit.DAYS).build();
        }
    }

    /**
     * Uses its own preferences name and expires after one day.
     */
    private static class BuiltInColorCache extends YMKJSONPreferenceCacheProvider {
        private BuiltInColorCache() {
            super();
        }

        @Override
        protected CachePreference createPreference() {
            return new CachePreference.Builder(new KeyValuePreferences("face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.GetBuiltInColorCacheProvider"),
                    PrimaryKey.BUILT_IN_COLOR.key).expireAfter(1L, TimeUnit.DAYS).build();
        }
    }

    /**
     * Combines two rules: a one-day expiry and the country condition defined below.
     */
    private static class LauncherFeedPreferenceProvider extends YMKJSONPreferenceCacheProvider {

        @Override
        protected CachePreference createPreference() {
            return new CachePreference.Builder(
                    new KeyValuePreferences("face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.GetLauncherFeedCacheProvider"),
                    PrimaryKey.GET_LAUNCHER_FEED.key
            )
                    .expireAfter(1L, TimeUnit.DAYS)
                    .addCondition(new CachePreference.ConditionFactory() {
                        @Override
                        public CachePreference.Condition create(KeyValuePreferences kvp, String key) {
                            // Creates a new condition for each call, bound to the given store and
                            // primary key.
                            return new CountryScopedPreference(kvp, key);
                        }
                    })
                    .build();
        }
    }

    // Outdated whenever the account country differs from the one stored with the cache.
    private static final class CountryScopedPreference extends CachePreference.Condition {

        /**
         * Stores the country under the primary key plus a suffix, in the same store as the feed.
         */
        CountryScopedPreference(KeyValuePreferences kvp, String key) {
            super(kvp, key + "_COUNTRY");
        }

        @Override
        protected boolean isInvalid() {
            // Example: with "US" stored and the account country now "JP", the strings differ, so
            // the entry is outdated. TextUtils.equals also accepts null on either side without
            // throwing.
            return !TextUtils.equals(preferences.getString(key, ""), AccountManager.getCountryCode());
        }

        @Override
        protected void onUpdated() {
            // Saves the current account country when the entry is rewritten, so later checks
            // compare against it.
            preferences.putString(key, AccountManager.getCountryCode());
        }
    }

    private static class CustomerInfoCache extends YMKPeriodicNetworkCacheProvider {
        private CustomerInfoCache() {
            super();
        }

        @Override
        protected KeyValuePreferences createStore() {
            // The one-day expiration for the GET_CUSTOMER_INFO key is registered as a side effect
            // of creating the store, just before it is returned.
            setExpiration(PrimaryKey.GET_CUSTOMER_INFO.key, 1, TimeUnit.DAYS);
            return new KeyValuePreferences("face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.GetCustomerInfoCacheProvider");
        }
    }

    /**
     * Keyed JSON store for notice lists, with no expiry set here.
     */
    private static class NoticeCache extends KeyedJsonCacheProvider {
        @Override
        protected KeyValuePreferences createStore() {
            return new KeyValuePreferences("face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NoticeCacheProvider");
        }
    }

    /**
     * Keyed JSON store for download file lists, with no expiry set here.
     */
    private static class DownloadItemCache extends KeyedJsonCacheProvider {
        @Override
        protected KeyValuePreferences createStore() {
            return new KeyValuePreferences("face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.DownloadItemCacheProvider");
        }
    }

    /**
     * Keyed JSON store for promotion pages, with no expiry set here.
     */
    private static class PromotionPageCache extends KeyedJsonCacheProvider {
        @Override
        protected KeyValuePreferences createStore() {
            return new KeyValuePreferences("face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.PromotionPageCacheProvider");
        }
    }

    /**
     * Keyed JSON store for makeup item lists, with no expiry set here.
     */
    private static class MakeupItemListCache extends KeyedJsonCacheProvider {
        @Override
        protected KeyValuePreferences createStore() {
            return new KeyValuePreferences("face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.GetMakeupItemListCacheProvider");
        }
    }

    private abstract static class YMKPeriodicNetworkCacheProvider extends PeriodicNetworkCacheProvider {
        /**
         * The text of each constant equals its name. Subclasses refer to the PrimaryKey of their
         * own base class, so equal names in different enums do not clash.
         */
        protected enum PrimaryKey {
            GET_CUSTOMER_INFO("GET_CUSTOMER_INFO");

            public final String key;

            PrimaryKey(String key) {
                this.key = key;
            }
        }
    }

    private abstract static class YMKJSONPreferenceCacheProvider extends JsonPreferenceCacheProvider {
        /**
         * Primary keys for the single-entry JSON preference providers above.
         */
        protected enum PrimaryKey {
            STATUS("STATUS"), FULL_TREE("FULL_TREE"), EDIT_TREE(
                    "EDIT_TREE"), LIVE_TREE("LIVE_TREE"), BUILT_IN_COLOR(
                    "BUILT_IN_COLOR"), GET_LAUNCHER_FEED("GET_LAUNCHER_FEED"), GET_BANNER("GET_BANNER");

            public final String key;

            PrimaryKey(String key) {
                this.key = key;
            }
        }

    }

    private abstract static class YMKStringPreferenceCacheProvider extends StringPreferenceCacheProvider {
        /**
         * Primary keys for the single-entry string preference providers. GET_BANNER also exists in
         * the JSON enum; the banner provider uses this one because of the class it extends.
         */
        protected enum PrimaryKey {
            SKINCARE_STATUS("SKINCARE_STATUS"),
            SKINCARE_DATA_LIST("SKINCARE_DATA_LIST"),
            GET_PRODUCTS_FOR_PERFECT_COLOR( "GET_PRODUCTS_FOR_PERFECT_COLOR"),
            GET_SKU_BRAND_ORDER("GET_SKU_BRAND_ORDER"),
            GET_BANNER("GET_BANNER"),
            GET_RACING_MODE("GET_RACING_MODE"),
            GET_SKU_SET_ID_LIST("GET_SKU_SET_ID_LIST"),
            TOP_N_COLLECTION("TOP_N_COLLECTION");

            public final String key;

            PrimaryKey(String key) {
                this.key = key;
            }
        }
    }
}

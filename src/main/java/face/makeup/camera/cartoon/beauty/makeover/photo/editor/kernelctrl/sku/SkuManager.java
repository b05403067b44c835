/*
 * Keeps SKU metadata in a SQLite table, together with the caches layered over it. It reads valid
 * SKUs for a key, merges downloaded SKU lists into the table, and decides when the SKU tree must
 * be fetched again. Reads use DatabaseAccessor's readable database, and writes go through
 * CursorHelper transactions. Status arrays from a category response are saved in
 * BannerAdUnitCache.hasAdBanner. SkuTreeCacheProvider's invalidator later compares them with a
 * fresh response to drop its one-day tree cache, kept per type and account.
 * BrandStoreSettingProvider caches store settings under two keys and converts them back with a
 * StoreRequests response converter.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pf.common.cache.CacheStore;
import com.pf.common.cache.provider.CacheProvider;
import com.pf.common.check.ViewHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DatabasePreferences;
import com.pf.common.utility.DatabaseSharedPreferences;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKDbTransaction;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.CursorHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuStatus;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.StoreRequests;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CategoryResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.GsonProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.StoreSettingResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.sku.SkuListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.db.SkuMetadataTable;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.db.StoreSettingTable;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.TemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ExclusiveModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.BannerAdUnitCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ModifiedDateCacheUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.CacheProviders;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationLogger;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class SkuManager {
    /**
     * Needs a non-null id. The current time is read once, before the transaction, so the validity
     * test uses a single instant. Returns null when no readable database exists; otherwise returns
     * what selectValidSku yields inside a read transaction tagged GET_VALID_SKU_METADATA.
     */
    public static SkuMetadata getSkuMetadata(String str, String str2) {
        ViewHelper.checkNotNull(str);
        long currentTimeMillis = System.currentTimeMillis();
        SQLiteDatabase database = DatabaseAccessor.getReadableDatabase3();
        if (database == null) {
            return null;
        }
        return CursorHelper.queryInTransaction(database, () -> queryValidSku(database, str, currentTimeMillis, str2), YMKDbTransaction.Source.GET_VALID_SKU_METADATA);
    }

    /**
     * A separate method so the transaction lambda can call code declared to throw; any exception
     * passes to queryInTransaction.
     */
    private static SkuMetadata queryValidSku(SQLiteDatabase sQLiteDatabase, String str, long time, String str2) throws Exception {
        return SkuMetadataTable.selectValidSku(sQLiteDatabase, str, time, str2);
    }

    /**
     * Every id is queried with the same timestamp. The flag passed is true when exclusive mode is
     * active or video consultation is enabled. Collections2.transform gives a lazy view, but
     * addAll walks it at once, so each row is copied as it is added and the result does not depend
     * on the view afterwards.
     */
    public static Collection<SkuMetadata> getSkuMetadataList(Iterable<String> iterable, String str) {
        long currentTimeMillis = System.currentTimeMillis();
        Collection<SkuMetadata> arrayList = new ArrayList();
        for (String selectSkuMetadata : iterable) {
            arrayList.addAll(Collections2.transform(SkuMetadataTable.selectSkuMetadata(DatabaseAccessor.getReadableDatabase3(), selectSkuMetadata, currentTimeMillis, ExclusiveModeUnit.isActive() || VideoConsultationUtility.isEnabled(), str), skuMetadata -> copySkuMetadata(skuMetadata)));
        }
        return arrayList;
    }

    /**
     * Rejects a null row, then returns a new SkuMetadata built from it rather than the row object
     * itself.
     */
    private static SkuMetadata copySkuMetadata(SkuMetadata skuMetadata) {
        ViewHelper.checkNotNull(skuMetadata);
        return new SkuMetadata(skuMetadata);
    }

    /**
     * Adds exactly one entry per id, in iteration order. An entry is null when getSkuMetadata
     * finds no valid SKU or no database, so the size always equals the number of ids.
     */
    static Collection<SkuMetadata> createSkuMetadataList(Iterable<String> iterable, String str) {
        Collection<SkuMetadata> arrayList = new ArrayList();
        for (String skuMetadata : iterable) {
            arrayList.add(getSkuMetadata(skuMetadata, str));
        }
        return arrayList;
    }

    static Collection<String> getSkuIds(String str) {
        return SkuMetadataTable.selectSkuIds(DatabaseAccessor.getReadableDatabase3(), str);
    }

    /**
     * Returns false at once when no writable database is available. The caches are evicted only
     * after the deletion reports true, so a failed delete leaves the tree cache, status cache,
     * brand modified date and store settings in place.
     */
    static boolean deleteAllSku() {
        SQLiteDatabase database = DatabaseAccessor.getWritableDatabase3();
        if (database == null) {
            return false;
        }
        Boolean bool = CursorHelper.queryInTransaction(database, () -> deleteAllSkuInDb(database), YMKDbTransaction.Source.DELETE_ALL_SKU_METADATA);
        if (bool.booleanValue()) {
            SkuTreeCacheProvider.evictAllCache();
            BannerAdUnitCache.hasAdBanner.evict();
            ModifiedDateCacheUtils.BRAND_SKU_STATUS.removeModifiedDate();
            BrandStoreSettingProvider.evictAllCache();
        }
        return bool.booleanValue();
    }

    private static Boolean deleteAllSkuInDb(SQLiteDatabase sQLiteDatabase) throws Exception {
        return SkuMetadataTable.deleteAll(sQLiteDatabase);
    }

    /**
     * The array is wrapped under SKU_STATUS_ARRAY, the same key parseSkuStatusArray reads back.
     * Put and save both run on the cache so that later comparisons in hasSkuStatusChanged see this
     * response.
     */
    static void saveSkuStatus(CategoryResponse categoryResponse) {
        try {
            JSONObject jSONObject = new JSONObject().put("SKU_STATUS_ARRAY", categoryResponse.getSkuStatusJsonArray());
            BannerAdUnitCache.hasAdBanner.put(jSONObject);
            BannerAdUnitCache.hasAdBanner.save();
        } catch (Throwable th) {
            // A status that cannot be cached is skipped.
        }
    }

    /**
     * This date is what hasSkuStatusChanged compares a newer response against when the brand
     * preference is enabled.
     */
    static void saveBrandSkuStatusDate(CategoryResponse categoryResponse) {
        ModifiedDateCacheUtils.BRAND_SKU_STATUS.setModifiedDate(categoryResponse.getLastModified());
    }

    /**
     * Needs a non-null collection. The whole merge runs in one write transaction. The template
     * version is stored only afterwards, so needsRefresh keeps reporting a changed version until a
     * merge has been attempted.
     */
    static void updateAllSku(Collection<SkuWithMetadata> collection, Iterable<String> iterable, RequestSkuTask.SkuRequestConfig skuRequestConfig) {
        ViewHelper.checkNotNull(collection);
        CursorHelper.runInTransaction(DatabaseAccessor.getWritableDatabase3(), () -> updateSkuMetadataInDb(iterable, collection, skuRequestConfig), YMKDbTransaction.Source.UPDATE_ALL_SKU_METADATA);
        PreferenceHelper.setTemplateVersion(TemplateUtils.templateVersion);
    }

    /**
     * Each SKU is looked up by guid and account. With no stored row it is inserted with the
     * config's download type. With a different last-modified it is updated, and the old row's
     * store setting is saved and SkuDownloader told. With the same date it is rewritten only when
     * it gains DOWNLOAD, or when it was disabled and is now enabled. Example: stored date 100 type
     * DOWNLOAD, new date 200, config type X gives an update that keeps DOWNLOAD.
     */
    private static void updateSkuMetadataInDb(Iterable iterable, Collection collection, RequestSkuTask.SkuRequestConfig skuRequestConfig) {
        SQLiteDatabase database = DatabaseAccessor.getReadableDatabase3();
        // A mutable copy of the given guids. It also gathers guids of metadata already marked
        // selected, and is passed to updateSkuFlags at the end.
        List newArrayList = Lists.newArrayList(iterable);
        for (SkuWithMetadata skuWithMetadata : (Collection<SkuWithMetadata>) collection) {
            // Without a device id nothing more is written to the table.
            if (TextUtils.isEmpty(skuRequestConfig.deviceId)) {
                break;
            }
            SkuMetadata skuMetadata;
            SkuMetadata newSkuMetadata = skuWithMetadata.getMetadata();
            // The stored row is read before any write, so the comparisons below use the old
            // values.
            SkuWithMetadata selectSkuWithMetadata = SkuMetadataTable.selectSkuWithMetadata(database, newSkuMetadata.getGuid(), skuRequestConfig.accountId);
            if (selectSkuWithMetadata != null) {
                skuMetadata = selectSkuWithMetadata.getMetadata();
            } else {
                skuMetadata = null;
            }
            if (skuMetadata == null) {
                SkuMetadataTable.insertSkuMetadata(database, newSkuMetadata, skuRequestConfig.accountId, skuWithMetadata.getJson(), skuRequestConfig.downloadType);
            } else if (skuMetadata.getLastModified() != newSkuMetadata.getLastModified()) {
                // Once a stored row has DOWNLOAD it keeps it; otherwise the config's download type
                // is written.
                SkuMetadataTable.updateSkuMetadata(database, newSkuMetadata, skuRequestConfig.accountId, skuWithMetadata.getJson(), TextUtils.equals("DOWNLOAD", skuMetadata.getDownloadType()) ? "DOWNLOAD" : skuRequestConfig.downloadType);
                // Uses the old row and its JSON, read before the update, for the store setting and
                // the downloader call.
                saveSkuStoreSetting(skuMetadata, skuRequestConfig.accountId, selectSkuWithMetadata.getJson());
                SkuDownloader.onSkuUpdated(skuMetadata, skuRequestConfig.accountId);
            } else if (skuMetadata.isEnabled() || !newSkuMetadata.isEnabled()) {
                // Equivalent to: stored type is not DOWNLOAD and new type is DOWNLOAD; only then
                // is the row rewritten with the new type.
                if (!(TextUtils.equals("DOWNLOAD", skuMetadata.getDownloadType()) || !TextUtils.equals("DOWNLOAD", newSkuMetadata.getDownloadType()))) {
                    SkuMetadataTable.updateSkuMetadata(database, newSkuMetadata, skuRequestConfig.accountId, skuWithMetadata.getJson(), newSkuMetadata.getDownloadType());
                }
            } else {
                // Stored row disabled, new one enabled, same date: the row is rewritten with the
                // same DOWNLOAD-keeping rule as a date change.
                SkuMetadataTable.updateSkuMetadata(database, newSkuMetadata, skuRequestConfig.accountId, skuWithMetadata.getJson(), TextUtils.equals("DOWNLOAD", skuMetadata.getDownloadType()) ? "DOWNLOAD" : skuRequestConfig.downloadType);
            }
            // Selection is tracked only while the brand preference is off. A listed guid marks its
            // metadata selected. Otherwise an already selected metadata adds its guid, so each
            // guid enters the list at most once per SKU seen.
            if (!QuickLaunchPreferenceHelper.BrandPreference.isEnabled()) {
                if (newArrayList.contains(newSkuMetadata.getGuid())) {
                    newSkuMetadata.setSelected(true);
                } else if (newSkuMetadata.isSelected()) {
                    newSkuMetadata.setSelected(true);
                    newArrayList.add(newSkuMetadata.getGuid());
                }
            }
        }
        // Flags are written only when some guid was gathered and the brand preference is still
        // off.
        if (!CollectionUtils.isEmpty(newArrayList) && !QuickLaunchPreferenceHelper.BrandPreference.isEnabled()) {
            SkuMetadataTable.updateSkuFlags(database, newArrayList);
        }
    }

    /**
     * Inserts a store setting only when none exists for this guid and account, so an existing
     * setting is never replaced. The insert goes through the writable database.
     */
    private static void saveSkuStoreSetting(SkuMetadata skuMetadata, String str, JSONObject jSONObject) {
        if (StoreSettingTable.selectStoreSetting(DatabaseAccessor.getReadableDatabase3(), skuMetadata.getGuid(), str) == null) {
            StoreSettingTable.insertStoreSetting(DatabaseAccessor.getWritableDatabase3(), skuMetadata, str, jSONObject);
        }
    }

    /**
     * The stored version defaults to 0.0f, so with no saved version any non-zero template version
     * counts as changed. Example: saved 0.0, current 3.0 gives true.
     */
    static boolean needsRefresh() {
        return isExclusiveMode() || isTemplateVersionChanged(PreferenceHelper.getTemplateVersion(0.0f));
    }

    /**
     * Short-circuits in order, so the per-SKU database lookups in hasSkuChanged run only when
     * needsRefresh is false.
     */
    static boolean shouldRefreshSkuTree(Iterable<SkuListResponse.SkuInfo2> iterable, String str) {
        return needsRefresh() || hasSkuChanged(iterable, str) || isQuickLaunchConsultation();
    }

    /**
     * Returns true on the first SKU that has no valid stored row or a different last-modified. An
     * empty iterable gives false.
     */
    private static boolean hasSkuChanged(Iterable<SkuListResponse.SkuInfo2> iterable, String str) {
        for (SkuListResponse.SkuInfo2 skuInfo2 : iterable) {
            SkuMetadata skuMetadata = getSkuMetadata(skuInfo2.getSkuGuid(), str);
            if (skuMetadata == null || skuMetadata.getLastModified() != skuInfo2.getLastModified()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the SKU need not be fetched again: no refresh is forced and the SKU held for the
     * current language carries the same modification date.
     */
    static boolean isSkuUpToDate(SkuMetadata skuMetadata, boolean forceRefresh) {
        if (forceRefresh) {
            return false;
        }
        SkuMetadata held = SkuManager3.getSkuMetadataHolder().getReadyMetadata(skuMetadata.getGuid());
        // Returns false when the holder hands back the perfectMetadata instance itself, compared
        // by reference; otherwise only the last-modified values are compared.
        return held != SkuManager3.perfectMetadata && held.getLastModified() == skuMetadata.getLastModified();
    }

    static boolean isSkuAllowed(Collection<String> collection) {
        return PreferenceHelper.getSkuPreference().matches(collection);
    }

    static void setSkuPreference(SkuPreference skuPreference) {
        PreferenceHelper.setSkuPreference(skuPreference);
    }

    public static SkuPreference getSkuPreference() {
        return PreferenceHelper.getSkuPreference();
    }

    /**
     * An exact float inequality; any difference, however small, counts as a change.
     */
    private static boolean isTemplateVersionChanged(float f) {
        return TemplateUtils.templateVersion != f;
    }

    static boolean isQuickLaunchConsultation() {
        return QuickLaunchPreferenceHelper.BrandPreference.isEnabled() && ConsultationModeUnit.isConsultationMode();
    }

    /**
     * Returns whether the saved status cache has expired, going by the code rather than the method
     * name.
     */
    private static boolean isExclusiveMode() {
        return BannerAdUnitCache.hasAdBanner.isExpired();
    }

    /**
     * Uses the immediate eviction variants, unlike deleteAllSku, and removes the cache keys of the
     * brand modified date instead of only its value.
     */
    static void clearSkuCaches() {
        BannerAdUnitCache.hasAdBanner.evictNow();
        SkuTreeCacheProvider.evictAllCacheRightNow();
        BrandStoreSettingProvider.evictAllCacheRightNow();
        ModifiedDateCacheUtils.BRAND_SKU_STATUS.removeCacheKeys();
    }

    /**
     * Returns null when nothing is cached, the key is missing or parsing fails; the catch also
     * covers a null cached object. A null result makes hasSkuStatusChanged report a change.
     */
    private static List<SkuStatus> parseSkuStatusArray(JSONObject jSONObject) {
        try {
            return CategoryResponse.parseSkuStatusList(jSONObject.getJSONArray("SKU_STATUS_ARRAY"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reports a change when either status list is missing. Otherwise it compares only the entry
     * whose id equals the given type key. With the brand preference on, it also reports a change
     * when the response is newer than the saved date. Example: cached status 1 and fresh status 2
     * for the type gives true.
     */
    private static boolean hasSkuStatusChanged(CategoryResponse categoryResponse, CharSequence charSequence) {
        List parseSkuStatusArray = parseSkuStatusArray(BannerAdUnitCache.hasAdBanner.get());
        List skuStatusList = categoryResponse.getSkuStatusList();
        if (parseSkuStatusArray == null || skuStatusList == null) {
            return true;
        }
        return isSkuStatusDifferent(findSkuStatusById(parseSkuStatusArray, charSequence), findSkuStatusById(skuStatusList, charSequence)) || (QuickLaunchPreferenceHelper.BrandPreference.isEnabled() && categoryResponse.getLastModified() > ModifiedDateCacheUtils.BRAND_SKU_STATUS.getModifiedDate()) ? true : false;
    }

    /**
     * Both absent counts as unchanged. Exactly one absent, or both present with different status
     * values, counts as different.
     */
    private static boolean isSkuStatusDifferent(SkuStatus skuStatus, SkuStatus skuStatus2) {
        return (skuStatus != null || skuStatus2 != null) && (skuStatus == null || skuStatus2 == null || skuStatus.getStatus() != skuStatus2.getStatus());
    }

    /**
     * A linear scan returning the first entry with a matching id, or null.
     */
    private static SkuStatus findSkuStatusById(Iterable<SkuStatus> iterable, CharSequence charSequence) {
        for (SkuStatus skuStatus : iterable) {
            if (TextUtils.equals(skuStatus.getId(), charSequence)) {
                return skuStatus;
            }
        }
        return null;
    }

    /**
     * Never returns null: a cache miss or empty cached text yields an empty StoreSettingResponse.
     */
    public static StoreSettingResponse getBrandStoreSetting(String str, String str2) {
        StoreSettingResponse brandStoreSetting = new BrandStoreSettingProvider(str, str2).getBrandStoreSetting();
        return brandStoreSetting == null ? new StoreSettingResponse() : brandStoreSetting;
    }

    public static class BrandStoreSettingCache extends CacheProviders.JsonCacheProvider<StoreSettingResponse, StoreSettingResponse> {
        BrandStoreSettingCache(Gson gson, TypeToken<StoreSettingResponse> typeToken, CacheProvider cacheProvider) {
            super(gson, typeToken, cacheProvider);
        }

        /**
         * Saves the value through the provider before returning it unchanged.
         */
        @Override
        public StoreSettingResponse process(StoreSettingResponse storeSettingResponse) {
            save(storeSettingResponse);
            return storeSettingResponse;
        }

        public static BrandStoreSettingCache create(String str, String str2) {
            // The provider gets the same two keys, so this cache and getBrandStoreSetting read and
            // write one entry.
            return new BrandStoreSettingCache(GsonProvider.gson, new TypeToken<StoreSettingResponse>() {}, new BrandStoreSettingProvider(str, str2));
        }
    }

    public static class BrandStoreSettingProvider extends CacheProvider {
        private final String firstKey;
        private final String secondKey;

        static void evictAllCache() {
            doEvictAllCache();
        }

        static void evictAllCacheRightNow() {
            doEvictAllCacheRightNow();
        }

        BrandStoreSettingProvider(String firstKey, String secondKey) {
            this.firstKey = firstKey;
            this.secondKey = secondKey;
        }

        @Override
        protected CacheStore createCacheStore() {
            // Every provider shares one preferences store, and the key joins both keys with
            // underscores. Example: keys a and b give GetBrandStoreSettingCacheProvider_a_b; a
            // null key becomes the text null.
            return buildCacheStore("face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.GetBrandStoreSettingCacheProvider", "GetBrandStoreSettingCacheProvider_" + firstKey + "_" + secondKey);
        }

        @Override
        public void putCachedValue(String str) {
            super.putCachedValue(str);
        }

        private static CacheStore buildCacheStore(String str, String str2) {
            return new CacheStore.Builder(new DatabasePreferences(DatabaseSharedPreferences.get(str)), str2).build();
        }

        /**
         * Builds a store over the shared preferences with an empty key and evicts everything in
         * it. Failures are logged, not thrown.
         */
        private static void doEvictAllCache() {
            try {
                buildCacheStore("face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.GetBrandStoreSettingCacheProvider", "").evictAll();
            } catch (Throwable th) {
                ConsultationLogger.logError("GetBrandStoreSettingCacheProvider", "evictAllCache failed", th);
            }
        }

        private static void doEvictAllCacheRightNow() {
            try {
                buildCacheStore("face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.GetBrandStoreSettingCacheProvider", "").evictAllRightNow();
            } catch (Throwable th) {
                ConsultationLogger.logError("GetBrandStoreSettingCacheProvider", "evictAllCacheRightNow failed", th);
            }
        }

        StoreSettingResponse getBrandStoreSetting() {
            // Returns null when the cached text is null or empty; otherwise the text is converted
            // with the store response converter.
            String cachedValue = getCachedValue();
            if (TextUtils.isEmpty(cachedValue)) {
                return null;
            }
            return StoreRequests.createResponseConverter().convert(cachedValue);
        }
    }

    /**
     * Caches a SKU tree per feature type in its own preferences file, keyed by type and account.
     * Entries expire after one day and are also dropped by the status invalidator.
     */
    static class SkuTreeCacheProvider extends CacheProvider {
        private final CategoryResponse response;
        private final String typeKey;
        private final RequestSkuTask.SkuRequestConfig config;

        static void evictAllCache() {
            doEvictAllCache();
        }

        static void evictAllCacheRightNow() {
            doEvictAllCacheRightNow();
        }

        private SkuTreeCacheProvider(CategoryResponse response, String typeKey, RequestSkuTask.SkuRequestConfig config) {
            this.response = response;
            this.typeKey = typeKey;
            this.config = config;
        }

        @Override
        protected CacheStore createCacheStore() {
            // The type is appended to the preferences name with no separator; the eviction helpers
            // must build the same name to find the file.
            return new CacheStore.Builder(getPreferences("face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.GetSkuTreeByTypeCacheProvider" + typeKey), buildKey(typeKey, config.accountId))
                    .setExpiry(1L, TimeUnit.DAYS)
                    .setInvalidatorFactory((preferences, key) -> createInvalidator(preferences, key))
                    .build();
        }

        // The cached tree is dropped when no status response is known or the status of this type changed.
        private CacheStore.Invalidator createInvalidator(DatabasePreferences preferences, String str) {
            // The invalidator works on the entry key with a _last_modified suffix. update adds no
            // work here, so the drop decision rests on shouldInvalidate alone.
            return new CacheStore.Invalidator(preferences, str + "_last_modified") {
                @Override
                protected boolean shouldInvalidate() {
                    return SkuTreeCacheProvider.this.response == null || SkuManager.hasSkuStatusChanged(SkuTreeCacheProvider.this.response, SkuTreeCacheProvider.this.typeKey);
                }

                @Override
                protected void update() {
                }
            };
        }

        private static DatabasePreferences getPreferences(String str) {
            return new DatabasePreferences(DatabaseSharedPreferences.get(str));
        }

        private static String buildKey(String str, String str2) {
            // skipNulls drops a null account. Example: type t with account a gives
            // GetSkuTreeByTypeCacheProvider_t_a, and with a null account gives
            // GetSkuTreeByTypeCacheProvider_t.
            return Joiner.on("_").skipNulls().join("GetSkuTreeByTypeCacheProvider", str, str2);
        }

        /**
         * Clears the preferences file of each type named by getFeatureTypeNames, with apply; a
         * type not in that list keeps its cache. Errors are logged.
         */
        private static void doEvictAllCache() {
            try {
                Iterator iterator = SkuManager3.getFeatureTypeNames().iterator();
                while (iterator.hasNext()) {
                    getPreferences("face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.GetSkuTreeByTypeCacheProvider" + (String) iterator.next()).edit().clear().apply();
                }
            } catch (Throwable th) {
                ConsultationLogger.logError("GetSkuTreeByTypeCacheProvider", "evictAllCache failed", th);
            }
        }

        /**
         * Same walk over type names, but clearRightNow is used instead of an applied edit.
         */
        private static void doEvictAllCacheRightNow() {
            try {
                Iterator iterator = SkuManager3.getFeatureTypeNames().iterator();
                while (iterator.hasNext()) {
                    getPreferences("face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.GetSkuTreeByTypeCacheProvider" + (String) iterator.next()).clearRightNow();
                }
            } catch (Throwable th) {
                ConsultationLogger.logError("GetSkuTreeByTypeCacheProvider", "evictAllCacheRightNow failed", th);
            }
        }
    }

    /**
     * A JSON cache of SkuListResponse that also acts as a cache source; both entry points save the
     * tree and return it.
     */
    static class SkuTreeCache extends CacheProviders.JsonCacheProvider<SkuListResponse, SkuListResponse> implements CacheProviders.CacheSource<SkuListResponse, SkuListResponse> {
        SkuTreeCache(CacheProvider cacheProvider) {
            super(GsonProvider.gson, new TypeToken<SkuListResponse>() {}, cacheProvider);
        }

        @Override
        public SkuListResponse process(SkuListResponse skuListResponse) {
            save(skuListResponse);
            return skuListResponse;
        }

        /** Keeps the fetched tree, as process does. */
        @Override
        public SkuListResponse store(SkuListResponse skuListResponse) {
            return process(skuListResponse);
        }

        /**
         * The provider holds the response its invalidator compares against, so a null response
         * makes every cached tree invalid.
         */
        static SkuTreeCache create(CategoryResponse categoryResponse, String str, RequestSkuTask.SkuRequestConfig skuRequestConfig) {
            return new SkuTreeCache(new SkuTreeCacheProvider(categoryResponse, str, skuRequestConfig));
        }
    }
}

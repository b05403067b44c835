/*
 * Keeps an in-memory cache of shop items, their payloads and the metadata of the payloads'
 * sub-items, all guarded by one lock. The cache is rebuilt from two persisted strings in
 * BannerAdUnitCache. refresh first downloads the collection when the persisted copy has expired.
 * It stores the raw response JSON in etagCache and the serialized payload-list results in
 * serializedItemsCache, then rebuilds memory from both. refreshIfNeeded only rebuilds, and only
 * while the serialized copy is unexpired and non-empty; otherwise it empties memory. On China
 * stores both paths complete without doing anything.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap;

import android.text.TextUtils;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.pf.common.json.GsonUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.CollectionUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MakeupItemMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.PayloadListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ShopTheLookResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.setting.StoreProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.event.shop.ShopItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.BannerAdUnitCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.DataHandlers;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;

import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class IAPInplaceHelper {
    /**
     * Keyed by sub-item GUID. commitCache replaces it together with payloads and shopItems, and
     * every failed rebuild empties all three.
     */
    private static final Map<String, MakeupItemMetadata> metadataMap = new ConcurrentHashMap<>();
    private static final Collection<IAPWebStoreHelper.Payload> payloads = new CopyOnWriteArrayList<>();
    private static final Collection<ShopItem> shopItems = new CopyOnWriteArrayList<>();
    /**
     * Guards the three collections as a group, so readers never see one of them replaced and
     * another not. The concurrent collection types alone only protect single operations.
     */
    private static final Object lock = new Object();

    /**
     * Keeps only payloads whose collectionGUID belongs to a cached shop item. For example, shop
     * items {A, B} with payloads for A and C give just A's payload, and null payloads are dropped.
     * The shared metadata map itself is handed to the snapshot.
     */
    static IAPListingHelper.ListingSnapshot getSnapshot() {
        synchronized (lock) {
            final Collection<String> itemGUIDs = new ArrayList<>();
            for (ShopItem shopItem : shopItems) {
                itemGUIDs.add(shopItem.getGuid());
            }

            final Collection<IAPWebStoreHelper.Payload> filtered = Collections2.filter(
                payloads,
                payload -> {
                    return matchesPayload(itemGUIDs, payload);
                }
            );
            return new IAPListingHelper.ListingSnapshot(filtered, metadataMap);
        }
    }

    private static boolean matchesPayload(Collection<String> itemGUIDs, IAPWebStoreHelper.Payload payload) {
        return payload != null && itemGUIDs.contains(payload.collectionGUID);
    }

    /**
     * Unlike getSnapshot, only shop items whose promotion place equals place's type name count,
     * and every item is marked selected. Guava's filter and transform return lazy views, so
     * ListingItem objects are only built when the caller iterates, e.g. in getAllListings' addAll.
     */
    public static Collection<IAPListingHelper.ListingItem> getPromotedItems(final ShopItem.PromotionPlace place) {
        synchronized (lock) {
            final Collection<String> itemGUIDs = new ArrayList<>();
            for (final ShopItem shopItem : shopItems) {
                if (TextUtils.equals(place.getTypeName(), shopItem.getPromotionPlace())) {
                    itemGUIDs.add(shopItem.getGuid());
                }
            }

            final Collection<IAPWebStoreHelper.Payload> filtered = Collections2.filter(
                payloads,
                payload -> {
                    return matchesCollection(itemGUIDs, payload);
                }
            );

            return Collections2.transform(
                filtered,
                payload -> {
                    return toListingItem(payload);
                });
        }
    }

    private static boolean matchesCollection(Collection<String> itemGUIDs, IAPWebStoreHelper.Payload payload) {
        return payload != null && itemGUIDs.contains(payload.collectionGUID);
    }

    private static IAPListingHelper.ListingItem toListingItem(IAPWebStoreHelper.Payload payload) {
        return new IAPListingHelper.ListingItem(payload, true);
    }

    /**
     * Unknown GUIDs give MakeupItemMetadata.EMPTY rather than null. guid must not be null, since
     * ConcurrentHashMap rejects null keys.
     */
    public static MakeupItemMetadata getMetadata(final String guid) {
        synchronized (lock) {
            MakeupItemMetadata makeupItemMetadata = metadataMap.get(guid);
            return (makeupItemMetadata == null) ? MakeupItemMetadata.EMPTY : makeupItemMetadata;
        }
    }

    /**
     * Never downloads. While serializedItemsCache is fresh and non-empty, it rebuilds memory from
     * the persisted strings on the io scheduler. Otherwise it clears memory synchronously and
     * returns an already completed Completable.
     */
    public static io.reactivex.Completable refreshIfNeeded() {
        if (StoreProvider.CURRENT.isChina()) {
            return io.reactivex.Completable.complete();
        }

        if (!BannerAdUnitCache.serializedItemsCache.isExpired() && !TextUtils.isEmpty(BannerAdUnitCache.serializedItemsCache.get())) {
            return loadFromNetwork().subscribeOn(io.reactivex.schedulers.Schedulers.io());
        }

        synchronized (lock) {
            clearCache();
        }

        return io.reactivex.Completable.complete();
    }

    public static io.reactivex.Completable refresh() {
        if (StoreProvider.CURRENT.isChina()) {
            return io.reactivex.Completable.complete();
        }

        // The rebuild starts only after the download completes. A download error is logged and
        // then reaches the subscriber, so memory keeps its current contents. No scheduler is set
        // here, unlike in refreshIfNeeded.
        return fetchMakeupCollection().andThen(loadFromNetwork());
    }

    private static io.reactivex.Completable fetchMakeupCollection() {
        // A persisted copy that has not expired skips the download entirely.
        if (BannerAdUnitCache.serializedItemsCache.isExpired()) {
            // One holder per download carries the response JSON from the flatten step to the
            // success step.
            final MakeupCollectionData data = new MakeupCollectionData();
            return new NetworkCache.CacheRequestBuilder(BannerAdUnitCache.appContext, "MakeupCollection", true, true)
                .build()
                .flattenAsObservable(response -> {
                    // The concatMap below fetches one batch at a time and keeps batch order, so
                    // the list reaching the success step follows the GUID order of the response.
                    return toPartitionedGuids(data, response);
                })
                .concatMap(IAPInplaceHelper::fetchItemsByGuid)
                .toList()
                .doOnSuccess(ymkPanelDataList -> {
                    storeMakeupCollection(data, ymkPanelDataList);
                })
                .doOnError(e1 -> {
                    logCollectionError((Throwable) e1);
                })
                .ignoreElement();
        }

        return io.reactivex.Completable.complete();
    }

    private static Iterable<List<String>> toPartitionedGuids(MakeupCollectionData data, ShopTheLookResponse response) throws Exception {
        // The etag field receives the whole response JSON, which fetchShopItems later parses back
        // into shop items. For example, 65 GUIDs give batches of 30, 30 and 5.
        data.etag = response.getJson().toString();
        // GUIDs are requested in batches of 30
        return Lists.partition(Lists.transform(response.getShopItems(), ShopItem::getGuid), 30);
    }

    private static ObservableSource<?> fetchItemsByGuid(List<String> input) throws Exception {
        return new NetworkCache.PayloadListTask(input)
            .build()
            .toObservable();
    }

    private static void storeMakeupCollection(MakeupCollectionData data, List<?> ymkPanelDataList) throws Exception {
        Log.debug("IAPInplaceHelper", "makeup collection success " + ymkPanelDataList);
        // An empty result leaves serializedItems null, and then neither cache entry is written, so
        // both keep their previous values.
        if (!CollectionUtils.isEmpty(ymkPanelDataList)) {
            data.serializedItems = GsonUtils.gson.toJson(ymkPanelDataList);
        }
        if (!TextUtils.isEmpty(data.etag) && !TextUtils.isEmpty(data.serializedItems)) {
            // Both entries are written together, so the shop-item JSON and the payload JSON
            // persisted here always come from the same download.
            BannerAdUnitCache.etagCache.put(data.etag);
            BannerAdUnitCache.etagCache.commit();
            BannerAdUnitCache.serializedItemsCache.put(data.serializedItems);
            BannerAdUnitCache.serializedItemsCache.commit();
        }
    }

    private static void logCollectionError(Throwable e1) throws Exception {
        Log.debug("IAPInplaceHelper", "makeup collection failed ", e1);
    }

    /**
     * Callers must hold lock.
     */
    private static void clearCache() {
        metadataMap.clear();
        payloads.clear();
        shopItems.clear();
    }

    private static void populateCache(
        List<IAPWebStoreHelper.Payload> payloads,
        List<ShopItem> shopItems,
        Map<String, MakeupItemMetadata> metadataMap
    ) {
        // Appends rather than replaces, which is why commitCache clears first.
        IAPInplaceHelper.metadataMap.putAll(metadataMap);
        IAPInplaceHelper.payloads.addAll(payloads);
        IAPInplaceHelper.shopItems.addAll(shopItems);
    }

    /**
     * Reads the persisted caches, not the network: first shop items from the etagCache JSON, then
     * payloads from serializedItemsCache, then metadata for every payload sub-item. Results gather
     * in local lists and reach the shared cache in one locked swap at the end, so a midway failure
     * never leaves partial data. Any error, including a null cached string that fromCallable
     * rejects, clears memory and is then swallowed by onErrorComplete.
     */
    private static io.reactivex.Completable loadFromNetwork() {
        List<IAPWebStoreHelper.Payload> payloads = new CopyOnWriteArrayList<>();
        List<ShopItem> shopItems = new CopyOnWriteArrayList<>();

        return fetchShopItems()
            .doOnSuccess(shopItems::addAll)
            .flatMap((List<ShopItem> shopItemList) -> {
                return loadPayloads(shopItemList);
            })
            .doOnSuccess(payloads::addAll)
            .flatMap((List<IAPWebStoreHelper.Payload> payloadList) -> {
                return fetchMetadata(payloadList);
            })
            .doOnSuccess( results -> {
                commitCache(payloads, shopItems, results);
            })
            .doOnError(e1 -> {
                clearOnError(e1);
            })
            .ignoreElement()
            .onErrorComplete()
            ;
    }

    private static SingleSource<List<IAPWebStoreHelper.Payload>> loadPayloads(List<ShopItem> shopItemList) throws Exception {
                return fetchPayloads();
    }

    private static void commitCache(List<IAPWebStoreHelper.Payload> payloads, List<ShopItem> shopItems, Map<String, MakeupItemMetadata> metadataMap) throws Exception {
        synchronized (lock) {
            clearCache();
            populateCache(payloads, shopItems, metadataMap);
        }
    }

    private static void clearOnError(Throwable e1) throws Exception {
        synchronized (lock) {
            clearCache();
        }
    }

    private static Single<List<ShopItem>> fetchShopItems() {
        return Single.fromCallable((Callable<String>) BannerAdUnitCache.etagCache::get).map(IAPInplaceHelper::parseShopItems);
    }

    private static List<ShopItem> parseShopItems(String json) throws Exception {
        ShopTheLookResponse response = new ShopTheLookResponse(json);
        return response.getShopItems();
    }

    private static Single<List<IAPWebStoreHelper.Payload>> fetchPayloads() {
        return Single.fromCallable((Callable<String>) BannerAdUnitCache.serializedItemsCache::get).map(IAPInplaceHelper::parsePayloads);
    }

    /**
     * Undoes storeMakeupCollection's serialization. Each cached element is a payload-list
     * response, and the payloads of all its result entries are flattened, in order, into one list.
     */
    private static List<IAPWebStoreHelper.Payload> parsePayloads(final String json) throws Exception {
        List<IAPWebStoreHelper.Payload> results = new ArrayList<>();

        TypeToken<List<PayloadListResponse>> token = new TypeToken<List<PayloadListResponse>>(){};
        List<PayloadListResponse> responseList = GsonUtils.gson.fromJson(json, token.getType());

        for (PayloadListResponse response : responseList) {
            for (PayloadListResponse.ResourceEntry entry : response.getResult()) {
                results.add(entry.payload);
            }
        }

        return results;
    }

    /**
     * Sub-item GUIDs from every payload are gathered into one list for a single metadata request.
     * The results are then checked and keyed by GUID.
     */
    private static Single<Map<String, MakeupItemMetadata>> fetchMetadata(final List<IAPWebStoreHelper.Payload> payloadList) {
        return Single.fromCallable(() -> {
            return copyList(payloadList);
        }).map(list -> {
            return collectSubItemGuids(list);
        }).flatMap((List<String> guids) -> {
            return buildMetadataLoader(guids);
        }).doOnSuccess(metadataList -> {
            validateMetadata(metadataList);
        }).map(metadataList -> {
            return toMetadataMap(metadataList);
        });
    }

    private static ArrayList<IAPWebStoreHelper.Payload> copyList(List<IAPWebStoreHelper.Payload> payloadList) throws Exception {
        return new ArrayList<>(payloadList);
    }

    private static List<String> collectSubItemGuids(ArrayList<IAPWebStoreHelper.Payload> list) throws Exception {
        List<IAPWebStoreHelper.SubItemInfo> subItems = new ArrayList<>();
        for (IAPWebStoreHelper.Payload payload : list) {
            subItems.addAll(payload.subItems);
        }

        // Lists.transform is lazy, so a null sub-item only fails requireNonNull when the GUIDs are
        // read downstream.
        return Lists.transform(subItems, IAPInplaceHelper::extractGuid);
    }

    private static String extractGuid(IAPWebStoreHelper.SubItemInfo subItemInfo) {
        return Objects.requireNonNull(subItemInfo).guid;
    }

    private static SingleSource<List<MakeupItemMetadata>> buildMetadataLoader(List<String> guidList) throws Exception {
        return Single
            .wrap(new DataHandlers.MakeupMetadataHandler(guidList).build())
            .wrap(new NetworkCache.MetadataFetcher(guidList, false, true).build())
            ;
    }

    /**
     * Throwing here sends loadFromNetwork down its clear path. An empty result, or any single item
     * whose version equals 2, discards the whole rebuild, not just that item.
     */
    private static void validateMetadata(List<MakeupItemMetadata> metadataList) throws Exception {
        if (CollectionUtils.isEmpty(metadataList)) {
            throw new YMKNetworkAPI.TemplateNotFoundException("Makeup Collection look response size is zero");
        }

        for (MakeupItemMetadata metadata : metadataList) {
            if (metadata.getVersion() == 2) {
                throw new YMKNetworkAPI.TemplateVersionTooLowException();
            }
        }
    }

    /**
     * When GUIDs repeat, the last metadata in list order wins.
     */
    private static Map<String, MakeupItemMetadata> toMetadataMap(List<MakeupItemMetadata> metadataList) throws Exception {
        Map metaMap = new HashMap<String, MakeupItemMetadata>();
        for (MakeupItemMetadata temp : metadataList) {
            metaMap.put(temp.getGuid(), temp);
        }

        return metaMap;
    }

    private static final class MakeupCollectionData {
        private String etag;
        private String serializedItems;
    }
}

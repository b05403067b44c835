/*
 * Keeps promotion collections in memory, holding their payloads, their collection guids and
 * metadata per sub-item guid, and refreshes them from a network-backed cache. loadPromotions first
 * downloads the collection list and its payloads in batches of 30 guids and saves both as JSON,
 * but only when the payload cache needs a refresh. It then reads both JSON blobs back, fetches
 * metadata for every sub-item, and replaces all three in-memory caches together under lock. The
 * read methods take the same lock while they build their results. For the China store nothing is
 * loaded.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap;

import android.text.TextUtils;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.pf.common.json.JsonUtils;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MakeupItemMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ItemListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.PayloadListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.setting.StoreProvider;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PromotionCollectionHelper {
    /**
     * Maps a sub-item guid to its metadata, filled from the last successful load.
     */
    private static final Map<String, MakeupItemMetadata> metadataCache = new ConcurrentHashMap();
    /**
     * Payloads of all loaded collections; the selected ones are those whose collectionGUID is in
     * collectionGuids.
     */
    private static final Collection<IAPWebStoreHelper.Payload> payloads = new CopyOnWriteArrayList();
    private static final Collection<String> collectionGuids = new CopyOnWriteArrayList<>();

    /**
     * Guards the clear-and-refill of the three caches against readers; each concurrent collection
     * is thread-safe alone, but only the lock keeps the three consistent with each other.
     */
    private static final Object lock = new Object();

    /**
     * Collections2.filter returns a live view over payloads, so the lock only covers creating the
     * snapshot; iterating the filtered collection later reflects any cache swap made since.
     */
    static IAPListingHelper.ListingSnapshot getSelectedCollection() {
        synchronized (lock) {
            final Collection<IAPWebStoreHelper.Payload> selectedCollection = Collections2.filter(payloads, PromotionCollectionHelper::isInSelectedCollection);
            return new IAPListingHelper.ListingSnapshot(selectedCollection, metadataCache);
        }
    }

    private static boolean isInSelectedCollection(IAPWebStoreHelper.Payload payload) {
        return payload != null && collectionGuids.contains(payload.collectionGUID);
    }

    /**
     * Both Guava calls return lazy views, so the filter is re-evaluated and fresh ListingItem
     * objects, each flagged true, are built on every iteration, outside the lock.
     */
    public static Collection<IAPListingHelper.ListingItem> getCollectionItems() {
        synchronized (lock) {
            return Collections2.transform(Collections2.filter(payloads, PromotionCollectionHelper::isInSelectedCollections), PromotionCollectionHelper::toCollectionItem);
        }
    }

    private static boolean isInSelectedCollections(IAPWebStoreHelper.Payload payload) {
        return payload != null && collectionGuids.contains(payload.collectionGUID);
    }

    private static IAPListingHelper.ListingItem toCollectionItem(IAPWebStoreHelper.Payload payload) {
        return new IAPListingHelper.ListingItem(payload, true);
    }

    /**
     *
     * @param subItemGUID subItem's GUID
     */
    public static MakeupItemMetadata getMetadata(String subItemGUID) {
        // Never returns null: an unknown guid, or one not loaded yet, yields
        // MakeupItemMetadata.EMPTY. A null guid throws, since ConcurrentHashMap rejects null keys.
        synchronized (lock) {
            MakeupItemMetadata metadata = metadataCache.get(subItemGUID);

            if (metadata == null) {
                metadata = MakeupItemMetadata.EMPTY;
            }

            return metadata;
        }
    }

    public static io.reactivex.Completable loadPromotions() {
        // loadMakeupCollections must finish before loadAllPromotions starts, because the latter
        // reads the JSON the former saves; an error in the first step passes through andThen and
        // the second step never runs.
        return StoreProvider.CURRENT.isChina() ? io.reactivex.Completable.complete() : loadMakeupCollections().andThen(loadAllPromotions());
    }

    private static io.reactivex.Completable loadMakeupCollections() {
        // Network work happens only when the payload cache reports that it needs a refresh;
        // otherwise the JSON saved earlier is reused as is.
        if (BannerAdUnitCache.payloadCache.needsRefresh()) {
            // Holder shared by the lambdas of this one load, carrying the two JSON strings from
            // the download steps to the save step.
            final CollectionCache collectionCache = new CollectionCache();

            // The collection list is split into guid batches; concatMap requests the batches one
            // after another in order, and toList gathers all responses so they are saved together.
            return new NetworkCache.DefaultConfigTask().setStrategy(CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED).build().flattenAsObservable((io.reactivex.functions.Function<ItemListResponse, Iterable<List<String>>>) response -> partitionCollectionGuids(collectionCache, response))
                    .concatMap(PromotionCollectionHelper::fetchItemsByGuids)
                    .toList()
                    .doOnSuccess((io.reactivex.functions.Consumer<List<PayloadListResponse>>) result -> cacheCollectionResult(collectionCache, result))
                    .doOnError(PromotionCollectionHelper::logCollectionFailure)
                    .ignoreElement();
        }

        return io.reactivex.Completable.complete();
    }

    private static Iterable<List<String>> partitionCollectionGuids(CollectionCache collectionCache, ItemListResponse response) throws Exception {
        // The whole list response is kept as JSON before partitioning, so it can later be saved
        // next to the payloads it belongs to.
        collectionCache.rawCollectionJson = JsonUtils.GSON.toJson(response);

        List<String> guids = new ArrayList<>();
        for (ItemListResponse.ItemEntry e : response.getResult()) {
            guids.add(e.guid);
        }

        // Batches hold at most 30 guids: 65 guids give batches of 30, 30 and 5, and an empty list
        // gives no batches at all.
        return Lists.partition(guids, 30);
    }

    private static ObservableSource<PayloadListResponse> fetchItemsByGuids(final List<String> guids) throws Exception {
        return new NetworkCache.PayloadListTask(guids).build().toObservable();
    }

    private static void cacheCollectionResult(CollectionCache collectionCache, List<PayloadListResponse> result) throws Exception {
        Log.debug("IAPPromotionHelper", "makeup collection success " + result);
        // An empty result, as when the list had no guids, leaves rawPayloadJson null, so the check
        // below skips saving and the previously saved JSON stays.
        if (!CollectionUtils.isEmpty(result)) {
            collectionCache.rawPayloadJson = JsonUtils.GSON.toJson(result);
        }

        // Both caches are written only when both JSON strings exist, so the saved list and
        // payloads always come from the same download.
        if (TextUtils.isEmpty(collectionCache.rawCollectionJson) || TextUtils.isEmpty(collectionCache.rawPayloadJson)) {
            return;
        }

        BannerAdUnitCache.collectionCache.save(collectionCache.rawCollectionJson);
        BannerAdUnitCache.collectionCache.clear();

        BannerAdUnitCache.payloadCache.save(collectionCache.rawPayloadJson);
        BannerAdUnitCache.payloadCache.clear();
    }

    private static void logCollectionFailure(Throwable th) throws Exception {
        Log.debug("IAPPromotionHelper", "makeup collection failed ", th);
    }

    private static final class CollectionCache {
        private String rawCollectionJson;
        private String rawPayloadJson;
    }

    private static void clearCaches() {
        metadataCache.clear();
        payloads.clear();
        collectionGuids.clear();
    }

    /**
     * Only adds entries; callers hold the lock and call clearCaches first, so the new contents
     * replace the old ones.
     */
    private static void populateCaches(final List<IAPWebStoreHelper.Payload> payloads,
                                       final List<String> itemListGuids,
                                       final Map<String, MakeupItemMetadata> metadata) {
        metadataCache.putAll(metadata);
        PromotionCollectionHelper.payloads.addAll(payloads);
        PromotionCollectionHelper.collectionGuids.addAll(itemListGuids);
    }

    /**
     * Each flatMap step passes on only its own result, so these lists keep the collection guids
     * and payloads until metadata succeeds, and only then do all three reach the caches. Any
     * error, including a failed metadata check, clears the caches and is then swallowed by
     * onErrorComplete, so this step always completes.
     */
    private static io.reactivex.Completable loadAllPromotions() {
        final List<IAPWebStoreHelper.Payload> payloads = new CopyOnWriteArrayList<>();
        final List<String> itemListGuids = new CopyOnWriteArrayList<>();

        return fetchCollectionGuids().doOnSuccess((io.reactivex.functions.Consumer<List<String>>) itemListGuids::addAll)
                .flatMap((io.reactivex.functions.Function<List<String>, SingleSource<List<IAPWebStoreHelper.Payload>>>) PromotionCollectionHelper::loadItemsFor)
                .doOnSuccess((io.reactivex.functions.Consumer<List<IAPWebStoreHelper.Payload>>) payloads::addAll)
                .flatMap((io.reactivex.functions.Function<List<IAPWebStoreHelper.Payload>, SingleSource<Map<String, MakeupItemMetadata>>>) PromotionCollectionHelper::fetchMetadata)
                .doOnSuccess((io.reactivex.functions.Consumer<Map<String, MakeupItemMetadata>>) (Map<String, MakeupItemMetadata> metadata) -> replaceCaches(payloads, itemListGuids, metadata))
                .doOnError(PromotionCollectionHelper::resetOnError)
                .ignoreElement()
                .onErrorComplete();
    }

    private static SingleSource<List<IAPWebStoreHelper.Payload>> loadItemsFor(final List<String> guids) throws Exception {
        return fetchPayloads();
    }

    private static void replaceCaches(final List<IAPWebStoreHelper.Payload> payloads,
                                      final List<String> itemListGuids,
                                      final Map<String, MakeupItemMetadata> metadata) throws Exception {
        synchronized (lock) {
            clearCaches();
            populateCaches(payloads, itemListGuids, metadata);
        }
    }

    private static void resetOnError(Throwable throwable) throws Exception {
        synchronized (lock) {
            clearCaches();
        }
    }

    /**
     * fromCallable defers reading the saved collection JSON until subscription, which comes after
     * loadMakeupCollections has finished.
     */
    private static Single<List<String>> fetchCollectionGuids() {
        return Single.fromCallable(BannerAdUnitCache.collectionCache::read)
                .map(PromotionCollectionHelper::parseCollectionGuids);
    }

    /**
     * Keeps each entry's guid in the order the response lists them.
     */
    private static List<String> parseCollectionGuids(String raw) throws Exception {
        final TypeToken<ItemListResponse> itemListResponseType = new TypeToken<ItemListResponse>() {};

        ItemListResponse response = JsonUtils.GSON.fromJson(raw, itemListResponseType.getType());

        final List<String> result = new ArrayList<>();
        for (ItemListResponse.ItemEntry e : response.getResult()) {
            result.add(e.guid);
        }

        return result;
    }

    private static Single<List<IAPWebStoreHelper.Payload>> fetchPayloads() {
        return Single.fromCallable(BannerAdUnitCache.payloadCache::read)
                .map(PromotionCollectionHelper::parsePayloads);
    }

    /**
     * Flattens the saved batch responses into one payload list, in batch order and then entry
     * order.
     */
    private static List<IAPWebStoreHelper.Payload> parsePayloads(String raw) throws Exception {
        final List<IAPWebStoreHelper.Payload> result = new ArrayList<>();

        final TypeToken<List<PayloadListResponse>> payloadListResponseType = new TypeToken<List<PayloadListResponse>>() {};

        List<PayloadListResponse> responses = JsonUtils.GSON.fromJson(raw, payloadListResponseType.getType());

        for (PayloadListResponse response : responses) {
            for (PayloadListResponse.ResourceEntry payload : response.getResult()) {
                result.add(payload.payload);
            }
        }

        return result;
    }

    /**
     * Works on a copy of the payloads taken at subscription. It gathers every sub-item guid, loads
     * their metadata and rejects an unusable result before indexing the rest by guid.
     */
    private static Single<Map<String, MakeupItemMetadata>> fetchMetadata(final List<IAPWebStoreHelper.Payload> payloads) {
        return Single.fromCallable(() -> copyList(payloads))
                .map(PromotionCollectionHelper::collectSubItemGuids)
                .flatMap(PromotionCollectionHelper::loadSubItemMetadata)
                .doOnSuccess(PromotionCollectionHelper::validateMetadata)
                .map(PromotionCollectionHelper::indexMetadataByGuid);
    }

    private static List<IAPWebStoreHelper.Payload> copyList(List<IAPWebStoreHelper.Payload> payloads) throws Exception {
        return new ArrayList<>(payloads);
    }

    private static List<String> collectSubItemGuids(List<IAPWebStoreHelper.Payload> payloads) throws Exception {
        final List<IAPWebStoreHelper.SubItemInfo> subItemInfos = new ArrayList<>();
        for (IAPWebStoreHelper.Payload payload : payloads) {
            subItemInfos.addAll(payload.subItems);
        }

        // Lists.transform returns a lazy view; a null sub-item maps to an empty guid instead of
        // failing.
        return Lists.transform(subItemInfos, PromotionCollectionHelper::subItemGuid);
    }

    private static String subItemGuid(IAPWebStoreHelper.SubItemInfo subItemInfo) {
        if (subItemInfo != null) {
            return subItemInfo.guid;
        } else {
            return "";
        }
    }

    private static SingleSource<List<MakeupItemMetadata>> loadSubItemMetadata(List<String> guids) throws Exception {
        return Single.wrap(new DataHandlers.MakeupMetadataHandler(guids).build())
                .wrap(new NetworkCache.MetadataFetcher(guids, false, true).build());
    }

    /**
     * An empty list fails with TemplateNotFoundException, and any entry whose version status is 2
     * fails with TemplateVersionTooLowException; either error makes loadAllPromotions clear the
     * caches.
     */
    private static void validateMetadata(List<MakeupItemMetadata> metadata) throws Exception {
        if (CollectionUtils.isEmpty(metadata)) {
            throw new YMKNetworkAPI.TemplateNotFoundException("Makeup Collection look response size is zero");
        }

        for (MakeupItemMetadata data : metadata) {
            if (data.getVersionStatus() == 2) {
                throw new YMKNetworkAPI.TemplateVersionTooLowException();
            }
        }
    }

    /**
     * When two entries share a guid, the later one replaces the earlier.
     */
    private static Map<String, MakeupItemMetadata> indexMetadataByGuid(List<MakeupItemMetadata> metadataList) throws Exception {
        final Map<String, MakeupItemMetadata> metadata = new HashMap<>();
        for (MakeupItemMetadata data : metadataList) {
            metadata.put(data.getGuid(), data);
        }

        return metadata;
    }
}

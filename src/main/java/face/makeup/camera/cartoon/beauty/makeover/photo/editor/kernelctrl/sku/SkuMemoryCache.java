/*
 * Keeps SKU information in memory, split first by a type key into TypeCache objects and then,
 * inside each one, by SKU id and by metadata type, along with display order, active downloaders
 * and download observables. One fair reentrant read-write lock on the outer cache guards both
 * levels: lookups take the read lock and changes take the write lock. Because the lock is
 * reentrant, a method holding the write lock can call others that lock again, as getOrCreate and
 * removeAll do. getSkuInfo and the list queries pass through manager.isHiddenSku and leave out
 * hidden SKUs, while deleted ones are returned only when a caller asks for them.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku;

import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;
import com.pf.common.helper.ViewHelper;
import com.pf.common.network.DownloadStatus;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.StoragePathUtils;
import com.pf.ymk.model.ItemSubType;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * a memory cache to store all skuinfos in memory
 * contains caches for each type with its types
 */
final class SkuMemoryCache {

    /**
     * One TypeCache per type key; entries are created by ensureTypes or getOrCreate and dropped
     * only by clear.
     */
    private final Map<String, TypeCache> typeCaches = new HashMap<>();

    /**
     * Fair mode hands the lock to waiting threads roughly in arrival order, so a steady stream of
     * readers cannot hold off a writer indefinitely.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();

    /**
     * Consulted only for isHiddenSku, which decides which SKUs reads must hide.
     */
    private final SkuManager3 manager;

    SkuMemoryCache(SkuManager3 manager) {
        this.manager = Objects.requireNonNull(manager);
    }

    /**
     * Cancels every download in every TypeCache before dropping the caches, all under the write
     * lock.
     */
    void clear() {
        writeLock.lock();
        try {
            for (TypeCache typeCache : typeCaches.values()) {
                typeCache.clear();
            }
            typeCaches.clear();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Adds an empty TypeCache for each new type; existing caches and their contents are left
     * untouched, and duplicate types in the input are harmless.
     */
    void ensureTypes(Iterable<String> types) {
        writeLock.lock();
        try {
            for (String type : types) {
                if (!typeCaches.containsKey(type)) {
                    typeCaches.put(type, new TypeCache());
                }
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Holds the write lock while the nested ensureTypes takes it again, which the reentrant lock
     * allows, so no other thread can slip a second cache in between the check and the get.
     */
    TypeCache getOrCreate(String type) {
        writeLock.lock();
        try {
            if (!typeCaches.containsKey(type)) {
                ensureTypes(Collections.singleton(type));
            }
            return Objects.requireNonNull(typeCaches.get(type));
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Returns null for a type that was never created; unlike getOrCreate it takes no lock.
     */
    TypeCache get(String type) {
        return typeCaches.get(type);
    }

    /**
     * Cancels the downloaders of the given ids in every type cache, skipping ids with no
     * downloader and leaving the downloader entries in the maps; skuIds is iterated once per
     * TypeCache, so it must be re-iterable.
     */
    void cancelDownloads(Iterable<String> skuIds) {
        readLock.lock();
        try {
            for (TypeCache typeCache : typeCaches.values()) {
                for (String skuId : skuIds) {
                    SkuDownloader downloader = typeCache.downloaders.get(skuId);
                    if (downloader != null) {
                        downloader.cancel();
                    }
                }
            }
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Lets a caller hold the write lock across several calls so they act as one change; because
     * the lock is reentrant, the TypeCache methods still work inside it.
     */
    Lock getWriteLock() {
        return writeLock;
    }

    /**
     * Per-type store whose methods share the outer cache's locks. skuInfoById and skuInfosByType
     * hold the same SkuInfo objects, the first for lookup by id and the second for ordered lists;
     * skuOrderByType only lists ids and is applied by reorderType.
     */
    final class TypeCache {

        // storing all the sku information with unique id
        private final Map<String, SkuInfo> skuInfoById = new HashMap<>();
        // skuinfo list for each type
        private final Map<String, Collection<SkuInfo>> skuInfosByType = new HashMap<>();
        // orders for different types
        private final Map<String, List<String>> skuOrderByType = new HashMap<>();
        // downloader for different sku, to check if the sku is downloading
        private final Map<String, SkuDownloader> downloaders = new HashMap<>();
        // observables, each has an unique id
        private final Map<String, io.reactivex.Observable<DownloadStatus>> observables = new HashMap<>();

        /**
         * Normalizes the id with ViewHelper.normalizeId for the lookup, skips a deleted entry
         * unless includeRemoved is set, and returns null for a hidden SKU even when it is present;
         * any exception is logged to both logs and also yields null.
         */
        SkuInfo getSkuInfo(String skuId, boolean includeRemoved) {
            SkuInfo info = null;
            readLock.lock();
            try {
                info = skuInfoById.get(ViewHelper.normalizeId(skuId));
                if (includeRemoved || info == null || !info.getMetadata().isDeleted()) {
                    if (!manager.isHiddenSku((CharSequence) skuId)) {
                        return info;
                    }
                }
            } catch (Throwable t) {
                Log.error("SkuManager", "getSkuInfo error", t);
                ConsultationModeUnit.logError("SkuManager", "getSkuInfo error", t);
            } finally {
                readLock.unlock();
            }
            return null;
        }

        /**
         * Never returns null: a missing, excluded-deleted or hidden SKU yields
         * SkuManager3.perfectMetadata instead.
         */
        SkuMetadata getSkuMetadata(String skuId, boolean includeRemoved) {
            SkuInfo info = getSkuInfo(skuId, includeRemoved);
            return info != null ? info.getMetadata() : SkuManager3.perfectMetadata;
        }

        /**
         * Scans the type's SKUs in list order, skipping hidden ones and deleted ones not in
         * whitelistIds, and returns the first whose items contain guid. For example, if deleted
         * SKU A and live SKU B both hold guid g, A wins only when whitelisted, otherwise B does.
         * With no match it returns perfectMetadata.
         */
        SkuMetadata findSkuMetadata(String type, String guid, Collection<String> whitelistIds) {
            SkuMetadata metadata = SkuManager3.perfectMetadata;
            readLock.lock();
            try {
                if (skuInfosByType.containsKey(type)) {
                    // The returned filtered collection is a live view evaluated during this loop,
                    // which still runs under the read lock.
                    for (SkuInfo skuInfo : getReadySkuInfosByType(type, true)) {
                        SkuMetadata m = skuInfo.getMetadata();
                        if (!m.isDeleted() ||
                                whitelistIds.contains(m.getSkuId())) {
                            List<SkuMetadata.SkuMetadataEntry> entries = m.getItems();
                            boolean found = false;
                            for (SkuMetadata.SkuMetadataEntry entry : entries) {
                                if (guid.equals(entry.getGuid())) {
                                    metadata = m;
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                return metadata;
                            }
                        }
                    }
                }
            } finally {
                readLock.unlock();
            }
            return metadata;
        }

        /**
         * @param ignoreFilterState true: ignore deleted flag, only remove blocked skuinfos
         *                          false: remove skuinfo with {@code deleteFlag == true} and blocked
         */
        private Collection<SkuInfo> getReadySkuInfosByType(String type, boolean ignoreFilterState) {
            Collection<SkuInfo> infosByType;
            readLock.lock();
            try {
                if (skuInfosByType.get(type) != null) {
                    infosByType = skuInfosByType.get(type);
                } else {
                    infosByType = Collections.emptyList();
                }
                // Empty or missing lists give an empty list either way; otherwise both branches
                // return Guava filtered views over the stored collection, not copies, so callers
                // must iterate them while holding the read lock.
                if (ignoreFilterState || CollectionUtils.isEmpty(infosByType)) {
                    if (CollectionUtils.isEmpty(infosByType)) {
                        return Collections.emptyList();
                    }

                    // deleted sku infos are returned as well, only blocked ones are filtered out
                    return Collections2.filter(infosByType, this::isNotBlocked);

                } else {
                    ConsultationModeUnit.log("SkuManager", "[getReadySkuInfoByType] all skus in type " + String.valueOf(Collections2.transform(infosByType, TypeCache::idOf)));
                    // remove the removed skuInfo and blocked skuInfo
                    Collection<SkuInfo> filtered = Collections2.filter(infosByType, this::isReadyForUse);
                    ConsultationModeUnit.log("SkuManager", "[getReadySkuInfoByType] return skus after filterd " + String.valueOf(Collections2.transform(filtered, TypeCache::idOfForLog)));
                    return filtered;
                }
            } finally {
                readLock.unlock();
            }
        }

        private static String idOf(SkuInfo skuInfo) {
            return Objects.requireNonNull(skuInfo).getMetadata().getSkuId();
        }

        /**
         * Ready means present, not flagged deleted and not hidden.
         */
        private boolean isReadyForUse(SkuInfo skuInfo) {
            return skuInfo != null && !skuInfo.getMetadata().isDeleted() && !manager.isHiddenSku((CharSequence) skuInfo.getMetadata().getSkuId());
        }

        private static String idOfForLog(SkuInfo skuInfo) {
            return Objects.requireNonNull(skuInfo).getMetadata().getSkuId();
        }

        private boolean isNotBlocked(SkuInfo skuInfo) {
            return skuInfo != null && !manager.isHiddenSku((CharSequence) skuInfo.getMetadata().getSkuId());
        }

        /**
         * @param ignoreDeletedFlag false to remove deletedFlag skus
         */
        List<SkuMetadata> getReadySkus(String path, boolean ignoreDeletedFlag, Collection<ItemSubType> filters) {
            List<SkuMetadata> skuMetadataList = new ArrayList<>();
            ConsultationModeUnit.log("SkuManager", "[getReadySkuByType] with type " + path + " ignoreDeletedFlag " + ignoreDeletedFlag+" subTypes "+filters);
            readLock.lock();
            try {
                // ignoreDeletedFlag chooses the branch of getReadySkuInfosByType; the sub-type
                // check in SkuManager3.isSkuAllowedForTypes runs on each result while the read
                // lock is still held, which the live filtered view needs.
                Collection<SkuInfo> skuInfos = getReadySkuInfosByType(path, ignoreDeletedFlag);
                for (SkuInfo skuInfo : skuInfos) {
                    // filter subtypes
                    if (SkuManager3.isSkuAllowedForTypes(skuInfo.getMetadata(), filters)) {
                        skuMetadataList.add(skuInfo.getMetadata());
                    }
                }
            } finally {
                readLock.unlock();
            }
            ConsultationModeUnit.log("SkuManager", "[getReadySkuByType] return sku with size " + skuMetadataList.size());
            return skuMetadataList;
        }

        /**
         * Builds per-type id order lists from orderedList, keeping each id's first position. When
         * clearOldOrder is set, the old ids are appended after the new ones, but only for types
         * that occur in the new list; other types lose their order. Example: old A = [x, y] and
         * new A = [y, z] gives [y, z, x]. Without clearOldOrder, new ids are appended to the
         * existing lists. Ids never repeat, which the explicit ordering in sortByOrder requires.
         */
        void updateOrder(Collection<SkuMetadata> orderedList, boolean clearOldOrder) {
            writeLock.lock();
            try {
                Map<String, List<String>> removedNotNeededOrder = new HashMap<>();
                if (clearOldOrder) {
                    removedNotNeededOrder = new HashMap<>(skuOrderByType);
                    skuOrderByType.clear();
                }
                for (SkuMetadata metadata : orderedList) {
                    List<String> list = skuOrderByType.get(metadata.getType());
                    if (CollectionUtils.isEmpty(list)) {
                        list = new ArrayList<>();
                        skuOrderByType.put(metadata.getType(), list);
                    }
                    if (!list.contains(metadata.getSkuId())) {
                        list.add(metadata.getSkuId());
                    }
                }
                for (String s : removedNotNeededOrder.keySet()) {
                    List<String> urls = removedNotNeededOrder.get(s);
                    List<String> list = skuOrderByType.get(s);
                    if (!CollectionUtils.isEmpty(list) && !CollectionUtils.isEmpty(urls)) {
                        for (String url : urls) {
                            if (!list.contains(url)) {
                                list.add(url);
                            }
                        }
                    }
                }
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * Locked entry point for storeInfo.
         */
        void putInMemory(SkuInfo skuInfo) {
            writeLock.lock();
            try {
                ConsultationModeUnit.log("SkuManager", "put sku " + skuInfo.getMetadata().getSkuId() + " into memory cache");
                storeInfo(skuInfo);
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * Takes no lock, so callers must hold the write lock, as putInMemory and refreshInfos do.
         * An entry equal to skuInfo is removed from the type list before adding, so a re-stored
         * SKU appears once and moves to the end of its list until reorderType sorts it.
         */
        void storeInfo(SkuInfo skuInfo) {
            skuInfoById.put(skuInfo.getMetadata().getSkuId(), skuInfo);
            String type = skuInfo.getMetadata().getType();
            Collection<SkuInfo> collection = skuInfosByType.get(type);
            if (collection == null) {
                collection = new ArrayList<>();
            }
            collection.remove(skuInfo);
            collection.add(skuInfo);
            skuInfosByType.put(skuInfo.getMetadata().getType(), collection);
        }

        /**
         * Replaces the type's list with a copy sorted by its order list. Every SKU id in that list
         * must appear in skuOrderByType for the type, since Guava's explicit ordering throws on
         * values it was not given, and the type must already have a list.
         */
        void reorderType(SkuMetadata metadata) {
            writeLock.lock();
            try {
                String type = metadata.getType();
                Collection<SkuInfo> unordered = skuInfosByType.get(type);
                skuInfosByType.put(type, sortByOrder(type, unordered));
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * For each known id, clears the deleted flag on the existing metadata, builds a fresh
         * SkuInfo from it and the current storage path, and stores it in place of the old one;
         * unknown ids are skipped.
         */
        void refreshInfos(Iterable<String> urls) {
            writeLock.lock();
            try {
                for (String url : urls) {
                    SkuInfo skuInfo = skuInfoById.get(ViewHelper.normalizeId(url));
                    if (skuInfo == null) {
                        continue;
                    }
                    SkuMetadata metadata = skuInfo.getMetadata();
                    metadata.setDeleted(false);
                    skuInfo = SkuManager3.createSkuInfo(metadata, StoragePathUtils.getStoragePath());
                    storeInfo(skuInfo);
                }
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * Forced removal drops the id from skuInfoById only; the flag path marks the stored
         * metadata deleted, which getSkuInfo then hides unless includeRemoved is set.
         */
        void removeOrFlag(SkuMetadata metadata, boolean forceRemove) {
            writeLock.lock();
            try {
                if (forceRemove) {
                    skuInfoById.remove(metadata.getSkuId());
                } else {
                    SkuInfo skuInfo = skuInfoById.get(metadata.getSkuId());
                    if (skuInfo != null) {
                        skuInfo.getMetadata().setDeleted(true);
                    }
                }
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * True only when the SKU is stored and its version equals the given one; a missing SKU
         * counts as a different version.
         */
        boolean isSameVersion(SkuMetadata metadata) {
            readLock.lock();
            try {
                SkuInfo skuInfo = skuInfoById.get(metadata.getSkuId());
                if (skuInfo != null && skuInfo.getMetadata().getVersion() == metadata.getVersion()) {
                    return true;
                }
            } finally {
                readLock.unlock();
            }
            return false;
        }

        /**
         * Uses the id as given, without normalizeId, and takes no lock.
         */
        boolean containsSku(String url) {
            return skuInfoById.containsKey(url);
        }

        void putDownloader(String url, SkuDownloader downloader) {
            writeLock.lock();
            try {
                downloaders.put(url, downloader);
            } finally {
                writeLock.unlock();
            }
        }

        void removeDownloader(String url) {
            writeLock.lock();
            try {
                downloaders.remove(url);
            } finally {
                writeLock.unlock();
            }
        }

        SkuDownloader getDownloader(String url) {
            readLock.lock();
            try {
                return downloaders.get(url);
            } finally {
                readLock.unlock();
            }
        }

        boolean hasDownloader(String url) {
            return downloaders.get(url) != null;
        }

        void putObservable(String url, io.reactivex.Observable<DownloadStatus> observable) {
            writeLock.lock();
            try {
                observables.put(url, observable);
            } finally {
                writeLock.unlock();
            }
        }

        void removeObservable(String url) {
            writeLock.lock();
            try {
                observables.remove(url);
            } finally {
                writeLock.unlock();
            }
        }

        io.reactivex.Observable<DownloadStatus> getObservable(String url) {
            readLock.lock();
            try {
                return observables.get(url);
            } finally {
                readLock.unlock();
            }
        }

        /**
         * For each SKU, removes or flags it in both maps, then cancels any downloader, all under
         * one write lock; the downloader and observable entries are left in their maps.
         */
        void removeAll(List<SkuMetadata> metadataList, boolean forceRemove) {
            writeLock.lock();
            try {
                for (SkuMetadata metadata : metadataList) {
                    removeOrFlag(metadata, forceRemove);
                    removeFromOrdering(metadata, forceRemove);
                    SkuDownloader downloader = downloaders.get(metadata.getSkuId());
                    if (downloader != null) {
                        downloader.cancel();
                    }
                }
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * Returns the map's live key set rather than a copy, so it reflects later changes after
         * the lock is released.
         */
        Set<String> getSkuIds() {
            readLock.lock();
            try {
                return skuInfoById.keySet();
            } finally {
                readLock.unlock();
            }
        }

        /**
         * With forceRemove, the matching info leaves the type list; otherwise its metadata is
         * flagged deleted, which getReadySkuInfosByType(type, false) then filters out. Only the
         * first info with the id is handled.
         */
        private void removeFromOrdering(SkuMetadata metadata, boolean forceRemove) {
            writeLock.lock();
            try {
                if (!CollectionUtils.isEmpty(skuInfosByType.get(metadata.getType()))) {
                    SkuInfo removeSkuInfo = null;
                    Collection<SkuInfo> skuInfos = skuInfosByType.get(metadata.getType());
                    if (!CollectionUtils.isEmpty(skuInfos)) {
                        for (SkuInfo skuInfo : skuInfos) {
                            if (skuInfo.getMetadata().getSkuId().equals(metadata.getSkuId())) {
                                removeSkuInfo = skuInfo;
                                break;
                            }
                        }
                    }
                    if (removeSkuInfo != null) {
                        if (forceRemove) {
                            skuInfos.remove(removeSkuInfo);
                        } else {
                            removeSkuInfo.getMetadata().setDeleted(true);
                        }
                    }
                }
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * An absent order list becomes an empty explicit ordering, so a type with no order list
         * can only be sorted while it holds at most one SKU.
         */
        private Collection<SkuInfo> sortByOrder(String type, Iterable<SkuInfo> unordered) {
            List<String> ids = skuOrderByType.get(type);
            return Ordering.explicit(ids == null ? Collections.<String>emptyList() : ids)
                    .onResultOf(TypeCache::idOfOrdering)
                    .sortedCopy(unordered);
        }

        private static String idOfOrdering(SkuInfo skuInfo) {
            return Objects.requireNonNull(skuInfo).getMetadata().getSkuId();
        }

        /**
         * Cancels every downloader through a copy of the values, so changes made to downloaders
         * during cancel do not disturb the loop, then empties all five maps.
         */
        void clear() {
            writeLock.lock();
            try {
                for (SkuDownloader downloader : new ArrayList<>(downloaders.values())) {
                    downloader.cancel();
                }
                skuInfoById.clear();
                downloaders.clear();
                skuInfosByType.clear();
                skuOrderByType.clear();
                observables.clear();
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * Runs under the read lock and iterates an immutable copy of the downloaders; the entries
         * are not removed.
         */
        void cancelAllDownloads() {
            readLock.lock();
            try {
                for (SkuDownloader downloader : ImmutableList.copyOf(downloaders.values())) {
                    downloader.cancel();
                }
            } finally {
                readLock.unlock();
            }
        }
    }

}

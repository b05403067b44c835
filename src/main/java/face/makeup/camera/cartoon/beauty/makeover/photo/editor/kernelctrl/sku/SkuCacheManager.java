package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku;

import android.database.sqlite.SQLiteDatabase;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.dao.SkuCacheDAO;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * SkuManager3's memory caches, one per account (language key): the metadata and ready SkuInfo of
 * each sku, and the downloads and processing chains running for it.
 */
final class SkuCacheManager {
    private final SkuManager3 manager;
    private final Map<String, LanguageCache> caches = new ConcurrentHashMap<>();
    private final ReentrantLock lock = new ReentrantLock();

    SkuCacheManager(SkuManager3 manager) {
        this.manager = manager;
    }

    /** The cache of the account, made (empty) when there is none yet. */
    LanguageCache getCache(String accountId) {
        String key = keyOf(accountId);
        lock.lock();
        try {
            LanguageCache cache = caches.get(key);
            if (cache == null) {
                cache = new LanguageCache(key);
                caches.put(key, cache);
            }
            return cache;
        } finally {
            lock.unlock();
        }
    }

    /** The cache of the account, or null when it was never made. */
    LanguageCache findCache(String accountId) {
        return caches.get(keyOf(accountId));
    }

    /** Makes the caches of the accounts and fills each with the skus stored for it. */
    void loadCaches(Iterable<String> accountIds) {
        for (String accountId : accountIds) {
            getCache(accountId).init();
        }
    }

    /** Drops the caches of the accounts. */
    void clearCaches(Iterable<String> accountIds) {
        lock.lock();
        try {
            for (String accountId : accountIds) {
                LanguageCache cache = caches.remove(keyOf(accountId));
                if (cache != null) {
                    cache.clear();
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /** Drops every cache. */
    void reset() {
        lock.lock();
        try {
            for (LanguageCache cache : caches.values()) {
                cache.clear();
            }
            caches.clear();
        } finally {
            lock.unlock();
        }
    }

    Lock getLock() {
        return lock;
    }

    private static String keyOf(String accountId) {
        return accountId == null ? "" : accountId;
    }

    final class LanguageCache {
        final String accountId;
        private final Map<String, SkuMetadata> metadata = new ConcurrentHashMap<>();
        private final Map<String, SkuInfo> skuInfos = new ConcurrentHashMap<>();
        private final Map<String, SkuDownloader> downloaders = new ConcurrentHashMap<>();
        private final Map<String, Observable<SkuTaskResult<String>>> processing = new ConcurrentHashMap<>();
        private final Set<String> used = Collections.newSetFromMap(new ConcurrentHashMap<>());

        LanguageCache(String accountId) {
            this.accountId = accountId;
        }

        /** Fills the cache with the metadata stored for this account (not marked deleted). */
        void init() {
            SQLiteDatabase db = DatabaseAccessor.getReadableDatabase3();
            for (String id : SkuCacheDAO.getAllIds(db, accountId)) {
                if (!metadata.containsKey(id)) {
                    SkuMetadata m = SkuCacheDAO.getMetadata(db, id, accountId);
                    if (m != null) {
                        metadata.put(id, m);
                    }
                }
            }
        }

        void putMetadata(Collection<SkuMetadata> list, boolean fromDeeplink) {
            for (SkuMetadata m : list) {
                if (m == null) {
                    continue;
                }
                metadata.put(m.getGuid(), m);
                if (fromDeeplink) {
                    used.add(m.getGuid());
                }
            }
        }

        /** Every cached sku's metadata. */
        Collection<SkuMetadata> getAllMetadata() {
            return new ArrayList<>(metadata.values());
        }

        /** The cached metadata of a sku, or null. */
        SkuMetadata getMetadata(String guid) {
            return guid == null ? null : metadata.get(guid);
        }

        /** Keeps a sku whose files are ready. */
        void putSkuInfo(SkuInfo skuInfo) {
            SkuMetadata m = skuInfo.getMetadata();
            metadata.put(m.getGuid(), m);
            skuInfos.put(m.getGuid(), skuInfo);
        }

        /** Keeps a sku whose files were found ready on this device (not downloaded in this run). */
        void putLocalSkuInfo(SkuInfo skuInfo) {
            putSkuInfo(skuInfo);
        }

        SkuInfo getSkuInfo(String guid) {
            return guid == null ? null : skuInfos.get(guid);
        }

        boolean hasSkuInfo(String guid) {
            return guid != null && skuInfos.containsKey(guid);
        }

        /** True when the sku's files are ready and they are of the metadata's version. */
        boolean isSkuReady(SkuMetadata m) {
            SkuInfo info = skuInfos.get(m.getGuid());
            return info != null && info.getMetadata().getLastModified() >= m.getLastModified();
        }

        /** Marks a sku as asked for by a deep link. */
        void markUsed(SkuMetadata m) {
            used.add(m.getGuid());
        }

        boolean isUsed(String guid) {
            return used.contains(guid);
        }

        /** Drops the entries of the ids, so they are read again from the database. */
        void invalidate(Collection<String> ids) {
            for (String id : ids) {
                metadata.remove(id);
                skuInfos.remove(id);
            }
        }

        /** Drops the skus; the downloads of removed skus are cancelled. */
        void removeMetadata(List<SkuMetadata> list, boolean deleteHistory) {
            for (SkuMetadata m : list) {
                if (m == null) {
                    continue;
                }
                String id = m.getGuid();
                skuInfos.remove(id);
                metadata.remove(id);
                used.remove(id);
                SkuDownloader downloader = downloaders.remove(id);
                if (downloader != null) {
                    downloader.cancel();
                }
            }
        }

        /** The ids of the skus held (with metadata or files). */
        Set<String> getSkuIds() {
            Set<String> ids = new HashSet<>(metadata.keySet());
            ids.addAll(skuInfos.keySet());
            return ids;
        }

        void putDownloader(String guid, SkuDownloader downloader) {
            downloaders.put(guid, downloader);
        }

        SkuDownloader getDownloader(String guid) {
            return downloaders.get(guid);
        }

        void removeDownloader(String guid) {
            downloaders.remove(guid);
        }

        boolean isDownloading(String guid) {
            return downloaders.containsKey(guid);
        }

        void putProcessing(String guid, Observable<SkuTaskResult<String>> chain) {
            processing.put(guid, chain);
        }

        Observable<SkuTaskResult<String>> getProcessing(String guid) {
            return processing.get(guid);
        }

        void removeProcessing(String guid) {
            processing.remove(guid);
        }

        void clear() {
            for (SkuDownloader downloader : downloaders.values()) {
                downloader.cancel();
            }
            downloaders.clear();
            processing.clear();
            metadata.clear();
            skuInfos.clear();
            used.clear();
        }
    }
}

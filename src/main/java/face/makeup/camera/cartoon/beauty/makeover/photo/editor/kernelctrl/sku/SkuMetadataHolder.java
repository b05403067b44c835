package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.dao.SkuCacheDAO;

/**
 * Looks sku metadata up in one account's memory cache, then in the stored sku cache.
 * SkuManager3.perfectMetadata stands for "not found".
 */
public final class SkuMetadataHolder {
    private final SkuCacheManager.LanguageCache cache;

    SkuMetadataHolder(SkuCacheManager.LanguageCache cache) {
        this.cache = cache;
    }

    /** The metadata of the sku, or SkuManager3.perfectMetadata when it is not known. */
    public SkuMetadata getMetadata(String guid) {
        SkuMetadata m = cache.getMetadata(guid);
        if (m == null) {
            m = SkuCacheDAO.getMetadata(DatabaseAccessor.getReadableDatabase3(), guid, cache.accountId);
        }
        return m == null ? SkuManager3.perfectMetadata : m;
    }

    /** The metadata of the sku whose files are ready in this account, or SkuManager3.perfectMetadata. */
    public SkuMetadata getReadyMetadata(String guid) {
        SkuInfo info = cache.getSkuInfo(guid);
        return info == null ? SkuManager3.perfectMetadata : info.getMetadata();
    }

    /**
     * The metadata of the sku in the memory cache, if it is of the type (an empty or null type
     * matches any); SkuManager3.perfectMetadata otherwise.
     */
    public SkuMetadata findMetadata(String guid, String type) {
        SkuMetadata m = cache.getMetadata(guid);
        if (m == null || (type != null && !type.isEmpty() && !type.equals(m.getType()))) {
            return SkuManager3.perfectMetadata;
        }
        return m;
    }
}

package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.dao.SkuCacheDAO;

import com.pf.common.utility.LocaleUtils;

public final class SkuMetadataQueryHelper {
    private SkuMetadataQueryHelper() {
    }

    /** The type of the sku as stored for the current language; "" when it is not stored. */
    public static String resolveType(String skuId) {
        SkuMetadata metadata = SkuCacheDAO.getMetadata(DatabaseAccessor.getReadableDatabase3(), skuId, LocaleUtils.getLocaleKey());
        return metadata == null ? "" : metadata.getType();
    }
}

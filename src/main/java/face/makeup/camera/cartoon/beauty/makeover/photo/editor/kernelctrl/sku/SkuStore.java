package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku;

import com.pf.ymk.model.ItemSubType;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;

import java.util.Collection;
import java.util.List;

/**
 * Where SkuManager2 reads the SKUs that are held in memory.
 */
final class SkuStore {
    private SkuStore() {
    }

    interface Repository {
        /** The SKU's metadata; SkuManager3.perfectMetadata when it is not held. */
        SkuMetadata getSkuMetadata(String skuGuid, boolean includeRemoved);

        /**
         * The first SKU of the type that holds the item; a deleted one only when white-listed.
         * SkuManager3.perfectMetadata when none does.
         */
        SkuMetadata findSkuMetadata(String type, String itemGuid, Collection<String> whitelistIds);

        /** The downloaded SKU, or null when it is unknown, hidden, or deleted and not asked for. */
        SkuInfo getSkuInfo(String skuGuid, boolean includeRemoved);

        /** The SKUs of the type that suit one of the sub types (any when none is given). */
        List<SkuMetadata> getSkus(String type, boolean includeRemoved, Collection<ItemSubType> subTypes);
    }
}

package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap;

import java.util.Collection;

/** The promotion collections the look panels offer without a purchase. */
public final class IAPPromotionHelper {
    private IAPPromotionHelper() {
    }

    public static Collection<IAPListingHelper.ListingItem> getPayloads() {
        return PromotionCollectionHelper.getCollectionItems();
    }
}

// Stand-in for the maker's billing library: answers unpaid (nothing purchased); only a test's own call
// (BillingManager.setPurchasedForTest) may set a purchase.
package com.perfectcorp.billing;

import java.util.Collections;
import java.util.List;

/** The products and purchases that an inventory query found. */
public class ListingResult {
    private final List<String> productIds;
    private final List<Receipt> purchases;

    public ListingResult(List<String> productIds, List<Receipt> purchases) {
        this.productIds = productIds == null ? Collections.<String>emptyList() : Collections.unmodifiableList(productIds);
        this.purchases = purchases == null ? Collections.<Receipt>emptyList() : Collections.unmodifiableList(purchases);
    }

    public List<String> getProductIds() {
        return productIds;
    }

    public List<Receipt> getPurchases() {
        return purchases;
    }

    public boolean isPurchased(String productId) {
        for (Receipt r : purchases) {
            if (r.getProductId().equals(productId)) {
                return true;
            }
        }
        return false;
    }
}

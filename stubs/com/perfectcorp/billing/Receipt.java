// Stand-in for the maker's billing library: answers unpaid (nothing purchased); only a test's own call
// (BillingManager.setPurchasedForTest) may set a purchase.
package com.perfectcorp.billing;

/** A purchase receipt. */
public class Receipt {
    private final String productId;
    private final String token;
    private final long purchaseTime;

    public Receipt(String productId, String token, long purchaseTime) {
        this.productId = productId == null ? "" : productId;
        this.token = token == null ? "" : token;
        this.purchaseTime = purchaseTime;
    }

    public String getProductId() {
        return productId;
    }

    public String getToken() {
        return token;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}

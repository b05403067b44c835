// Stand-in for the maker's billing library: answers unpaid (nothing purchased); only a test's own call
// (BillingManager.setPurchasedForTest) may set a purchase.
package com.perfectcorp.billing;

/** The outcome of a billing query. */
public class BillingInfo {
    private final ListingResult listingResult;

    public BillingInfo(ListingResult listingResult) {
        this.listingResult = listingResult;
    }

    public ListingResult getListingResult() {
        return listingResult;
    }
}

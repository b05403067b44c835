// Stand-in for the maker's billing library: answers unpaid (nothing purchased); only a test's own call
// (BillingManager.setPurchasedForTest) may set a purchase.
package com.perfectcorp.billing;

/** Listeners of the billing client. */
public final class BillingListeners {
    private BillingListeners() {
    }

    public interface SetupListener {
        void onSetupFinished(boolean result, ListingResult listingResult);
    }

    public interface PurchaseListener {
        void onConsumeFinished(String token, String signature);

        void onAlreadyOwned();

        void onPurchaseSuccess(String productId, String token, Receipt receipt);

        void onUserCanceled(String productId);

        void onNetworkError(String productId, String message);

        void onUserLoginHaveChanged(String productId, String message);

        void onPurchaseFailed(String productId, String message);

        void onPendingListener(String productId, String message);
    }
}

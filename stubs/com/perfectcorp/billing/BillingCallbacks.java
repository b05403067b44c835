// Stand-in for the maker's billing library: answers unpaid (nothing purchased); only a test's own call
// (BillingManager.setPurchasedForTest) may set a purchase.
package com.perfectcorp.billing;

/** Success/error callbacks over the billing listeners. */
public final class BillingCallbacks {
    private BillingCallbacks() {
    }

    /** An inventory/setup result split into success and error. */
    public interface ResultCallback extends BillingListeners.SetupListener {
        void onSuccess(BillingInfo billingInfo);

        void onError(BillingException billingException);

        @Override
        default void onSetupFinished(boolean result, ListingResult listingResult) {
            if (result) {
                onSuccess(new BillingInfo(listingResult));
            } else {
                onError(new BillingException("billing setup failed"));
            }
        }
    }

    /** A purchase result split into success and error. */
    public interface PurchaseCallback extends BillingListeners.PurchaseListener {
        void onSuccess(String productId);

        void onError(BillingException billingException);

        @Override
        default void onConsumeFinished(String token, String signature) {
        }

        @Override
        default void onAlreadyOwned() {
            onError(new BillingException(1, "already owned"));
        }

        @Override
        default void onPurchaseSuccess(String productId, String token, Receipt receipt) {
            onSuccess(productId);
        }

        @Override
        default void onUserCanceled(String productId) {
            onError(new BillingException(2, "user canceled"));
        }

        @Override
        default void onNetworkError(String productId, String message) {
            onError(new BillingException(3, message));
        }

        @Override
        default void onUserLoginHaveChanged(String productId, String message) {
            onError(new BillingException(4, message));
        }

        @Override
        default void onPurchaseFailed(String productId, String message) {
            onError(new BillingException(5, message));
        }

        @Override
        default void onPendingListener(String productId, String message) {
            onError(new BillingException(6, message));
        }
    }
}

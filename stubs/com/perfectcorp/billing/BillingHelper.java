// Stand-in for the maker's billing library: answers unpaid (nothing purchased); only a test's own call
// (BillingManager.setPurchasedForTest) may set a purchase.
package com.perfectcorp.billing;

/** Listener types with no-op defaults. */
public final class BillingHelper {
    private BillingHelper() {
    }

    /** A setup callback that ignores the result. */
    public interface Callback extends BillingListeners.SetupListener {
        @Override
        default void onSetupFinished(boolean result, ListingResult listingResult) {
        }
    }

    /** A purchase listener that ignores every event; it also serves as a setup callback. */
    public interface PurchaseListener extends BillingListeners.PurchaseListener, Callback {
        @Override
        default void onConsumeFinished(String token, String signature) {
        }

        @Override
        default void onAlreadyOwned() {
        }

        @Override
        default void onPurchaseSuccess(String productId, String token, Receipt receipt) {
        }

        @Override
        default void onUserCanceled(String productId) {
        }

        @Override
        default void onNetworkError(String productId, String message) {
        }

        @Override
        default void onUserLoginHaveChanged(String productId, String message) {
        }

        @Override
        default void onPurchaseFailed(String productId, String message) {
        }

        @Override
        default void onPendingListener(String productId, String message) {
        }
    }
}

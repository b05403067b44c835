// Stand-in for the maker's billing library: answers unpaid (nothing purchased); only a test's own call
// (BillingManager.setPurchasedForTest) may set a purchase.
package com.perfectcorp.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The billing client. There is no store here: every query answers that nothing is purchased, and
 * every purchase fails as unavailable, unless a test has set a purchase with setPurchasedForTest.
 */
public class BillingManager {
    /** Purchases that a test set; empty outside tests. */
    private static final Map<String, Receipt> testPurchases = new ConcurrentHashMap<>();

    private final Context context;
    private volatile boolean disposed;

    public BillingManager(Context context, String licenseKey) {
        this.context = context;
    }

    /** For tests only: marks a product as purchased (or not) in this process. */
    public static void setPurchasedForTest(String productId, boolean purchased) {
        if (purchased) {
            testPurchases.put(productId, new Receipt(productId, "test-token-" + productId, System.currentTimeMillis()));
        } else {
            testPurchases.remove(productId);
        }
    }

    /** For tests only: removes every purchase that a test set. */
    public static void clearTestPurchases() {
        testPurchases.clear();
    }

    /** Answers with the queried products and the purchases among them (none unless a test set one). */
    public void queryInventory(List<String> productIds, BillingListeners.SetupListener listener) {
        if (listener == null) {
            return;
        }
        if (disposed) {
            listener.onSetupFinished(false, new ListingResult(productIds, null));
            return;
        }
        List<Receipt> purchases = new ArrayList<>();
        if (productIds != null) {
            for (String id : productIds) {
                Receipt r = testPurchases.get(id);
                if (r != null) {
                    purchases.add(r);
                }
            }
        }
        listener.onSetupFinished(true, new ListingResult(productIds, purchases));
    }

    /** Fails as unavailable, or reports the purchase as already owned when a test set it. */
    public void purchase(Activity activity, String productId, boolean queryDetail, BillingListeners.PurchaseListener listener) {
        if (listener == null) {
            return;
        }
        if (testPurchases.containsKey(productId)) {
            listener.onAlreadyOwned();
        } else {
            listener.onPurchaseFailed(productId, "Billing is not available");
        }
    }

    /** No store activity is ever started, so no result is ours. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
    }
}

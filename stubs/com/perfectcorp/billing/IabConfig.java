// Stand-in for the maker's billing library: answers unpaid (nothing purchased); only a test's own call
// (BillingManager.setPurchasedForTest) may set a purchase.
package com.perfectcorp.billing;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

/** Billing settings. */
public final class IabConfig {
    /** Debug logging of the billing flow. */
    public static volatile boolean debugMode;

    private static final Map<String, String> values = new ConcurrentHashMap<>();

    private IabConfig() {
    }

    /** Clears every cached billing setting and turns debug mode off. */
    public static void clear() {
        values.clear();
        debugMode = false;
    }
}

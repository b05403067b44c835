// Stand-in for the maker's billing library: answers unpaid (nothing purchased); only a test's own call
// (BillingManager.setPurchasedForTest) may set a purchase.
package com.perfectcorp.billing;

/** Holder of the licence key's decoding key. It decodes nothing: the key stays as stored. */
public final class KeyDecoder {
    /** Name of the decoding key; it is not a key. */
    public static final String DEFAULT_KEY = "default";

    private KeyDecoder() {
    }

    /**
     * Returns the stored text unchanged: this stand-in has no decoder, and the billing stand-in
     * verifies no signature with it.
     */
    public static String decode(String encoded, String key) {
        return encoded;
    }
}

// Stand-in for the maker's billing library's key holder. It decodes nothing: this stand-in has no
// decoder, so the stored key text is returned as it is (the billing stand-in verifies nothing with it).
package com.perfectcorp.billing;

public final class BillingKeyDecoder {
    /** Name of the key; it is not a key. */
    public static final String KEY = "default";

    private BillingKeyDecoder() {
    }

    /** Returns the stored text unchanged (no decoding). */
    public static String decode(String stored, String key) {
        return stored == null ? "" : stored;
    }
}

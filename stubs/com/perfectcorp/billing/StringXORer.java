// Stand-in for the maker's billing library's stored-token helper. It decodes nothing: this stand-in
// has no decoder, so the stored text is returned as it is.
package com.perfectcorp.billing;

public final class StringXORer {
    /** Name of the key; it is not a key. */
    public static final String XOR_KEY = "default";

    private StringXORer() {
    }

    /** Returns the stored text unchanged (no decoding). */
    public static String decode(String stored, String key) {
        return stored == null ? "" : stored;
    }
}

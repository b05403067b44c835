// Stand-in for the maker's common library: encodes an identifier for logging as URL-safe Base64 of its
// UTF-8 bytes; null stays empty.
package com.pf.common.utility;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class IdEncoder {
    protected IdEncoder() {
    }

    public static String encode(String text) {
        if (text == null) {
            return "";
        }
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}

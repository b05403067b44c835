// Stand-in for the maker's common library: URL encoding and parsing.
package com.pf.common.utility;

import android.net.Uri;

public class UrlUtils {
    protected UrlUtils() {
    }

    public static Uri toUri(String url) {
        return Uri.parse(url);
    }

    /** Encodes for use as one query value. */
    public static String encode(String s) {
        return s == null ? "" : UrlBuilder.encode(s);
    }
}

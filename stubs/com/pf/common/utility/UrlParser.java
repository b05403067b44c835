// Stand-in for the maker's common library: parses a URL string.
package com.pf.common.utility;

import android.net.Uri;

public final class UrlParser {
    private UrlParser() {
    }

    public static Uri parse(String url) {
        return Uri.parse(url);
    }
}

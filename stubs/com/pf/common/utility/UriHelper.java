// Stand-in for the maker's common library: URL encoding.
package com.pf.common.utility;

public final class UriHelper extends UrlUtils {
    private UriHelper() {
    }
}

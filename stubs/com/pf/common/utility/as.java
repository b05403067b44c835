// Stand-in for the maker's common library: the short-named string checks (same as StringUtils).
package com.pf.common.utility;

public final class as extends StringUtils {
    private as() {
    }
}

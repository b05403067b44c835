// Stand-in for the maker's common library: the string checks (same as StringUtils).
package com.pf.common.utility;

public final class StringChecks extends StringUtils {
    private StringChecks() {
    }
}

// Stand-in for the maker's common library: the short-named collection checks (same as CollectionUtils).
package com.pf.common.utility;

public final class ai extends CollectionUtils {
    private ai() {
    }
}

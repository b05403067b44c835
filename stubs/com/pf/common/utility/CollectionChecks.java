// Stand-in for the maker's common library: the collection checks (same as CollectionUtils).
package com.pf.common.utility;

public final class CollectionChecks extends CollectionUtils {
    private CollectionChecks() {
    }
}

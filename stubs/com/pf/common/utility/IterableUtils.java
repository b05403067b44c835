// Stand-in for the maker's common library: joins lists into a new list.
package com.pf.common.utility;

public final class IterableUtils extends ListUtils {
    private IterableUtils() {
    }
}

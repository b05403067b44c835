// Stand-in for the maker's common library: the resource reader used by Kotlin code (same as ResourceUtils).
package com.pf.common.utility;

public final class ResUtils extends ResourceUtils {
    private ResUtils() {
    }
}

// Stand-in for the maker's common library: the short-named resource reader (same as ResourceUtils).
package com.pf.common.utility;

public final class an extends ResourceUtils {
    private an() {
    }
}

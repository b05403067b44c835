// Stand-in for the maker's common library: the resource reader (same as ResourceUtils).
package com.pf.common.utility;

public final class AppResources extends ResourceUtils {
    private AppResources() {
    }
}

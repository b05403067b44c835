// Stand-in for the maker's common library: the short-named toast helper (same as ToastUtils).
package com.pf.common.utility;

public final class at extends ToastUtils {
    private at() {
    }
}

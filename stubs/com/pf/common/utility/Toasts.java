// Stand-in for the maker's common library: the toast helper (same as ToastUtils).
package com.pf.common.utility;

public final class Toasts extends ToastUtils {
    private Toasts() {
    }
}

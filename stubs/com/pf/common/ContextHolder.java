// Stand-in for the maker's common library: the context holder; getApplicationContext returns the application Context.
package com.pf.common;

import android.content.Context;

public final class ContextHolder {
    private ContextHolder() {
    }

    public static Context getApplicationContext() {
        return AppContext.get();
    }
}

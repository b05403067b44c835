// Stand-in for the maker's common library: the short-named context holder; c returns the application Context.
package com.pf.common;

import android.content.Context;

public final class b_2 {
    private b_2() {
    }

    public static Context c() {
        return AppContext.get();
    }
}

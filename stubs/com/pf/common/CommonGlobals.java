// Stand-in for the maker's common library: the library's view of the application Context.
package com.pf.common;

import android.content.Context;

public final class CommonGlobals {
    private CommonGlobals() {
    }

    public static Context getAppContext() {
        return AppContext.get();
    }
}

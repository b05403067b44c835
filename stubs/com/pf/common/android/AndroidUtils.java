// Stand-in for the maker's common library: build facts.
package com.pf.common.android;

import com.pf.common.AppContext;

public final class AndroidUtils {
    private AndroidUtils() {
    }

    public static boolean isDebugBuild() {
        return AppContext.isDebug();
    }
}

// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.rx;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

public final class RxErrorHandlers {
    /** Each logs the error. */
    public static final Consumer<Throwable> DEFAULT = RxErrorLogger.INSTANCE;
    public static final Consumer<Throwable> ERROR_CONSUMER = RxErrorLogger.INSTANCE;

    private RxErrorHandlers() {
    }
}

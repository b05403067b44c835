// Stand-in for the maker's common library: calls a Callable, rethrowing its failure unchecked.
package com.pf.common.utility;

import java.util.concurrent.Callable;

public final class CallableUtils {
    private CallableUtils() {
    }

    public static <T> T call(Callable<T> callable) {
        try {
            return callable.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

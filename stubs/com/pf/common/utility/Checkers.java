// Stand-in for the maker's common library: the check type returned by ActivityGuard.
package com.pf.common.utility;

public final class Checkers {
    private Checkers() {
    }

    public interface Checker extends ActivityUtils.Check {
    }
}

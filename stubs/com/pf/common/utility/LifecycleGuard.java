// Stand-in for the maker's common library: the lifecycle check type returned by ActivityGuard.
package com.pf.common.utility;

public final class LifecycleGuard {
    private LifecycleGuard() {
    }

    public interface Checker extends ActivityUtils.Check {
    }
}

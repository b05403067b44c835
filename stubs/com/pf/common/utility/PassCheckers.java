// Stand-in for the maker's common library: the pass check type held by callers of ActivityGuard.of.
package com.pf.common.utility;

public final class PassCheckers {
    private PassCheckers() {
    }

    public interface PassChecker extends ActivityUtils.Check {
    }
}

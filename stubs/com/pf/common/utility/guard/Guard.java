// Stand-in for the maker's common library: a lifecycle check, as returned by ActivityGuard.
package com.pf.common.utility.guard;

import com.pf.common.utility.ActivityUtils;

public interface Guard extends ActivityUtils.Check {
}

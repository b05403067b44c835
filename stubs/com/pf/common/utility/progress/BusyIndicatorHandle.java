// Stand-in for the maker's common library: a handle on a busy indicator passed to long operations.
package com.pf.common.utility.progress;

public interface BusyIndicatorHandle {
}

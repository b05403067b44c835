// Stand-in for the maker's common library: times a session, excluding paused periods.
package com.pf.common.utility;

public final class SessionTimer extends ElapsedTimer {
}

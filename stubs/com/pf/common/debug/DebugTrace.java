// Stand-in for the maker's common library.
package com.pf.common.debug;

public class DebugTrace {
}

// Stand-in for the maker's common library.
package com.pf.common.timing;

public class IntervalChecker {
}

// Stand-in for the maker's common library.
package com.pf.common.util;

public class Preconditions {
}

// Stand-in for the maker's common library.
package com.pf.common.lang;

public class ObjectUtils {
}

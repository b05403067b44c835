// Stand-in for the maker's common library.
package com.pf.common.utility;

public class DateTimeUtils {
}

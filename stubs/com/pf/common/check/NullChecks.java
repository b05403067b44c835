// Stand-in for the maker's common library.
package com.pf.common.check;

public class NullChecks {
}

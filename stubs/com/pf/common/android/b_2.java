// Stand-in for the maker's common library.
package com.pf.common.android;

public class b_2 {
}

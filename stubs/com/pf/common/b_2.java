// Stand-in for the maker's common library.
package com.pf.common;

public class b_2 {
}

// Stand-in for the maker's common library.
package com.pf.common.g;

public class a_2 {
}

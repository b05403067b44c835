// Stand-in for the maker's common library.
package com.pf.common.a;

public class c {
}

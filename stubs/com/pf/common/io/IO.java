// Stand-in for the maker's common library.
package com.pf.common.io;

public class IO {
}

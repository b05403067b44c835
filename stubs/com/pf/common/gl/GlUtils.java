// Stand-in for the maker's common library.
package com.pf.common.gl;

public class GlUtils {
}

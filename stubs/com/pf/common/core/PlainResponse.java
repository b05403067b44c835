// Stand-in for the maker's common library.
package com.pf.common.core;

public class PlainResponse {
}

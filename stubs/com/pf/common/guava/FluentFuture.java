// Stand-in for the maker's common library.
package com.pf.common.guava;

public class FluentFuture {
}

// Stand-in for the maker's common library.
package com.pf.common.restart;

public class RestartService {
}

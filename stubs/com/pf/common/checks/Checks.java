// Stand-in for the maker's common library.
package com.pf.common.checks;

public class Checks {
}

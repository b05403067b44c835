// Stand-in for the maker's common library.
package com.pf.common.id;

public class Ids {
}

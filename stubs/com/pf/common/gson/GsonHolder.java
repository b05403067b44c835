// Stand-in for the maker's common library.
package com.pf.common.gson;

public class GsonHolder {
}

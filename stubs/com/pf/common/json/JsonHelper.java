// Stand-in for the maker's common library.
package com.pf.common.json;

public class JsonHelper {
}

// Stand-in for the maker's common library.
package com.pf.common.customtabs;

public class CustomTabsHelper {
}

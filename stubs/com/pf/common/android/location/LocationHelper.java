// Stand-in for the maker's common library.
package com.pf.common.android.location;

public class LocationHelper {
}

// Stand-in for the community module's RecyclerViewUtils.
package com.cyberlink.beautycircle.utility;

public class RecyclerViewUtils {
}

// Stand-in for the community module's CartUtils.
package com.cyberlink.beautycircle.utility;

public class CartUtils {
}

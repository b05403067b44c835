// Stand-in for the community module's DialogUtils.
package com.cyberlink.beautycircle.utility;

public class DialogUtils {
}

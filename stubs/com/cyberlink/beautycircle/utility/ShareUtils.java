// Stand-in for the community module's ShareUtils.
package com.cyberlink.beautycircle.utility;

public class ShareUtils {
}

// Stand-in for the community module's ActivityUtils.
package com.cyberlink.beautycircle.utility;

public class ActivityUtils {
}

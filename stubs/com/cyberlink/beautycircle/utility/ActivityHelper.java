// Stand-in for the community module's ActivityHelper.
package com.cyberlink.beautycircle.utility;

public class ActivityHelper {
}

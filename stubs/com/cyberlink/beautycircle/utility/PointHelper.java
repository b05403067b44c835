// Stand-in for the community module's PointHelper.
package com.cyberlink.beautycircle.utility;

public class PointHelper {
}

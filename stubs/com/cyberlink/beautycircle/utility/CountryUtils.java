// Stand-in for the community module's CountryUtils.
package com.cyberlink.beautycircle.utility;

public class CountryUtils {
}

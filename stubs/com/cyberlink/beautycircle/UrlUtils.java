// Stand-in for the community module's UrlUtils.
package com.cyberlink.beautycircle;

public class UrlUtils {
}

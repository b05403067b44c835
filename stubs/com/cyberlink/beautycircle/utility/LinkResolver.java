// Stand-in for the community module's LinkResolver.
package com.cyberlink.beautycircle.utility;

public class LinkResolver {
}

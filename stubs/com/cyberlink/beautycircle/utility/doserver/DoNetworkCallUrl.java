// Stand-in for the community module's DoNetworkCallUrl.
package com.cyberlink.beautycircle.utility.doserver;

public class DoNetworkCallUrl {
}

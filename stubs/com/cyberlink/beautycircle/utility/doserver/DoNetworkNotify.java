// Stand-in for the community module's DoNetworkNotify.
package com.cyberlink.beautycircle.utility.doserver;

public class DoNetworkNotify {
}

// Stand-in for the community module's DoNetworkMisc.
package com.cyberlink.beautycircle.utility.doserver;

public class DoNetworkMisc {
}

// Stand-in for the community module's DoNetworkBrand.
package com.cyberlink.beautycircle.utility.doserver;

public class DoNetworkBrand {
}

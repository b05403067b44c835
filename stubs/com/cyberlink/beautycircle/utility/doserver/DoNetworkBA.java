// Stand-in for the community module's DoNetworkBA.
package com.cyberlink.beautycircle.utility.doserver;

public class DoNetworkBA {
}

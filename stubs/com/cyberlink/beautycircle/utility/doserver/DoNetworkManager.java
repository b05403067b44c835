// Stand-in for the community module's DoNetworkManager.
package com.cyberlink.beautycircle.utility.doserver;

public class DoNetworkManager {
}

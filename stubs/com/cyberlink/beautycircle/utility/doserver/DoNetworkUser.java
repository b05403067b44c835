// Stand-in for the community module's DoNetworkUser.
package com.cyberlink.beautycircle.utility.doserver;

public class DoNetworkUser {
}

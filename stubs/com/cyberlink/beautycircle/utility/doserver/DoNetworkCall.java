// Stand-in for the community module's DoNetworkCall.
package com.cyberlink.beautycircle.utility.doserver;

public class DoNetworkCall {
}

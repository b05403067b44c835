// Stand-in for the community module's NetworkLookType.
package com.cyberlink.beautycircle.model.network;

public class NetworkLookType {
}

// Stand-in for the community module's NetworkCommon.
package com.cyberlink.beautycircle.model.network;

public class NetworkCommon {
}

// Stand-in for the community module's NetworkConfig.
package com.cyberlink.beautycircle.model.network;

public class NetworkConfig {
}

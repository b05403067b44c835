// Stand-in for the community module's NetworkManager.
package com.cyberlink.beautycircle.model.network;

public class NetworkManager {
}

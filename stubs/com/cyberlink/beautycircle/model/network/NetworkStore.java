// Stand-in for the community module's NetworkStore.
package com.cyberlink.beautycircle.model.network;

public class NetworkStore {
}

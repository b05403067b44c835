// Stand-in for the community module's NetworkUser.
package com.cyberlink.beautycircle.model.network;

public class NetworkUser {
}

// Stand-in for the community module's NetworkProduct.
package com.cyberlink.beautycircle.model.network;

public class NetworkProduct {
}

// Stand-in for the community module's NetworkFile.
package com.cyberlink.beautycircle.model.network;

public class NetworkFile {
}

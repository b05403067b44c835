// Stand-in for the community module's NetworkFeedback.
package com.cyberlink.beautycircle.model.network;

public class NetworkFeedback {
}

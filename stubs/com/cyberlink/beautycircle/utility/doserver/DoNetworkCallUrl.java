// Stand-in for the community module's consultation server API (CallUrl).
package com.cyberlink.beautycircle.utility.doserver;

public final class DoNetworkCallUrl {
}

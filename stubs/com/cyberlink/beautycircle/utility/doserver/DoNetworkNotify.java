// Stand-in for the community module's consultation server API (Notify).
package com.cyberlink.beautycircle.utility.doserver;

public final class DoNetworkNotify {
}

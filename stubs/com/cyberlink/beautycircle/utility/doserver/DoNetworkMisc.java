// Stand-in for the community module's consultation server API (Misc).
package com.cyberlink.beautycircle.utility.doserver;

public final class DoNetworkMisc {
    public enum KeyOfServerTexts {
    }

    public static class ServerTexts {
    }

    public static class ServerTime {
    }

}

// Stand-in for the community module's consultation server API (User).
package com.cyberlink.beautycircle.utility.doserver;

public final class DoNetworkUser {
    public static class BAInfo {
    }

    public static class CustomerInfo {
    }

    public static class GiftDetail {
    }

    public static class GiftGroup {
    }

    public static class Result<T> {
    }

    public static class Stats {
    }

}

// Stand-in for the maker's common library: the services a push message can come from.
package com.pf.common.push;

public enum PushProvider {
    FCM("FCM"),
    JPUSH("JPush");

    private final String displayName;

    PushProvider(String displayName) {
        this.displayName = displayName;
    }

    public String getName() {
        return displayName;
    }
}

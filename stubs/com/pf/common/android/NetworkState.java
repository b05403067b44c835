// Stand-in for the maker's common library: whether a network is connected.
package com.pf.common.android;

import com.pf.common.utility.ConnectivityUtils;

public final class NetworkState {
    private NetworkState() {
    }

    public static boolean isConnected() {
        return ConnectivityUtils.isConnected();
    }
}

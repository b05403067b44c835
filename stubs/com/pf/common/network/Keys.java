// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network;

/** Names a download, so a running one can be found again. */
public final class Keys {
    private Keys() {
    }

    public interface Key {
    }
}

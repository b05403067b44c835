// Stand-in for the community module's common answers: a page of a list.
package com.cyberlink.beautycircle.model.network;

import java.util.ArrayList;

public final class NetworkCommon {
    private NetworkCommon() {
    }

    /** One page of a list and the list's total size. */
    public static class ListResult<T> {
        public Integer totalSize;
        public ArrayList<T> results;
    }
}

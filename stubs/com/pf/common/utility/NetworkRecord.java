// Stand-in for the maker's common library: one network request kept for the debug history.
package com.pf.common.utility;

import java.io.Serializable;

public class NetworkRecord implements Serializable {
    public final String url;
    public final int statusCode;
    public final long timeMillis;
    public final String response;

    public NetworkRecord(String url, int statusCode, long timeMillis, String response) {
        this.url = url;
        this.statusCode = statusCode;
        this.timeMillis = timeMillis;
        this.response = response;
    }

    @Override
    public String toString() {
        return statusCode + " " + url;
    }
}

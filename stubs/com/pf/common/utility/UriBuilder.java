// Stand-in for the maker's common library: builds an app link from an address and parameters.
package com.pf.common.utility;

public class UriBuilder extends UrlBuilder {
    public UriBuilder(String url) {
        super(url);
    }

    public UriBuilder put(String name, Object value) {
        putParam(name, value);
        return this;
    }
}

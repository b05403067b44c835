// Stand-in for the maker's common library: a request address with query parameters.
package com.pf.common.utility;

public class RequestParams extends UrlBuilder {
    public RequestParams(String url) {
        super(url);
    }

    public RequestParams add(String name, Object value) {
        addParam(name, value);
        return this;
    }
}

// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network;

import com.pf.common.utility.UrlBuilder;

/** Gives the request to send; get() runs each time the request is built, just before it is sent. */
public interface RequestProvider extends RequestFactory {
    UrlBuilder get();

    @Override
    default UrlBuilder buildRequest() {
        return get();
    }
}

// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network;

import com.pf.common.utility.UrlBuilder;

/** Builds the request to send: its address and parameters (see Http). */
public interface RequestFactory {
    UrlBuilder buildRequest();
}

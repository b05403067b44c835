// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A request that carries its own body (a multipart upload, say). A UrlBuilder that implements this is
 * POSTed to the address before its '?' with this body; any other UrlBuilder is sent as form parameters.
 */
public interface HttpBody {
    String getContentType();

    void writeTo(OutputStream out) throws IOException;
}

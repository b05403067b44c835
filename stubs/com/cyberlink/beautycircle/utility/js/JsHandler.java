// Stand-in for the community module's link handler: takes the page links of one scheme and host.
package com.cyberlink.beautycircle.utility.js;

import android.net.Uri;

public abstract class JsHandler {
    private final String scheme;
    private final String host;

    protected JsHandler(String scheme, String host) {
        this.scheme = scheme;
        this.host = host;
    }

    /** Handles the link if its scheme and host match; returns whether it did. */
    public boolean handle(Uri uri) {
        if (uri == null || !scheme.equalsIgnoreCase(String.valueOf(uri.getScheme())) || !host.equalsIgnoreCase(String.valueOf(uri.getHost()))) {
            return false;
        }
        handleUri(uri);
        return true;
    }

    protected abstract void handleUri(Uri uri);
}

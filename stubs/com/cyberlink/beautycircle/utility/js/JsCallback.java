// Stand-in for the community module's page callbacks.
package com.cyberlink.beautycircle.utility.js;

public final class JsCallback {
    private JsCallback() {
    }

    /** A script that calls back into the page. */
    public interface Script {
        String getScript();
    }
}

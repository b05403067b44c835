// Stand-in for the community module's script answer to a page request.
package com.cyberlink.beautycircle.utility.js.result;

public interface JsResult {
    /** The javascript: URL that hands the answer to the page. */
    String getScript();
}

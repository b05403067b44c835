// Stand-in for the community module's handler of links that a page opens.
package com.cyberlink.beautycircle.utility.js;

import android.net.Uri;

public interface ScriptDelegate {
    /** Returns true when the link was handled. */
    boolean handleUri(Uri uri);
}

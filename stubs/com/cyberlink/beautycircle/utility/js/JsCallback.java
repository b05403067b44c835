// Stand-in for the community module's JsCallback.
package com.cyberlink.beautycircle.utility.js;

public class JsCallback {
}

// Stand-in for the community module's JsEventBridge.
package com.cyberlink.beautycircle.utility.js;

public class JsEventBridge {
}

// Stand-in for the community module's JsHandler.
package com.cyberlink.beautycircle.utility.js;

public class JsHandler {
}

// Stand-in for the community module's JsEventHelper.
package com.cyberlink.beautycircle.utility.js;

public class JsEventHelper {
}

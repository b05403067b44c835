// Stand-in for the community module's JsBridgeHelper.
package com.cyberlink.beautycircle.utility.js;

public class JsBridgeHelper {
}

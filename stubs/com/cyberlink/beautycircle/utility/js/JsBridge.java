// Stand-in for the community module's JsBridge.
package com.cyberlink.beautycircle.utility.js;

public class JsBridge {
}

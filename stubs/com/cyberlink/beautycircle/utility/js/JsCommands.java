// Stand-in for the community module's JsCommands.
package com.cyberlink.beautycircle.utility.js;

public class JsCommands {
}

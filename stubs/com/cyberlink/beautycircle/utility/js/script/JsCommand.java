// Stand-in for the community module's JsCommand.
package com.cyberlink.beautycircle.utility.js.script;

public class JsCommand {
}

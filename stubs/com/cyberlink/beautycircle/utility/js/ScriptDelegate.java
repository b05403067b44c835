// Stand-in for the community module's ScriptDelegate.
package com.cyberlink.beautycircle.utility.js;

public class ScriptDelegate {
}

// Stand-in for the community module's JsResult.
package com.cyberlink.beautycircle.utility.js.result;

public class JsResult {
}

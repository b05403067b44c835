// Stand-in for the community module's script command: a javascript: URL that calls a function of the page.
package com.cyberlink.beautycircle.utility.js.script;

import com.cyberlink.beautycircle.utility.js.JsCallback;
import com.cyberlink.beautycircle.utility.js.JsCommands;
import com.cyberlink.beautycircle.utility.js.result.JsResult;

public interface JsCommand extends JsCommands.Command, JsCallback.Script, JsResult {
    @Override
    String getScript();
}

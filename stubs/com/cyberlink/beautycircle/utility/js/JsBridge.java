// Stand-in for the community module's script bridge: runs scripts in a WebView on its thread.
package com.cyberlink.beautycircle.utility.js;

import android.webkit.WebView;

public class JsBridge {
    /** A script to run in the page. */
    public interface JsAction {
        String getScript();
    }

    protected final WebView webView;

    public JsBridge(WebView webView) {
        this.webView = webView;
    }

    /** Runs the action's script in the page. */
    public void executeEvent(JsAction action) {
        if (action != null) {
            run(action.getScript());
        }
    }

    /** Runs a script (with or without the "javascript:" prefix) in the page. */
    public void run(final String script) {
        if (webView == null || script == null) {
            return;
        }
        final String code = script.startsWith("javascript:") ? script.substring("javascript:".length()) : script;
        webView.post(() -> webView.evaluateJavascript(code, null));
    }
}

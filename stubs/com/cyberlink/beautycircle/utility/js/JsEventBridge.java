// Stand-in for the community module's event bridge: delivers app events to the page once the page says it is ready.
package com.cyberlink.beautycircle.utility.js;

import android.webkit.WebView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class JsEventBridge extends JsBridge {
    private static final Gson GSON = new Gson();
    private final List<String> pending = new ArrayList<>();
    private boolean ready;
    private boolean released;

    public JsEventBridge(WebView webView) {
        super(webView);
    }

    /** The page is ready: events queued so far are delivered. */
    public synchronized void onWebReady() {
        ready = true;
        for (String script : pending) {
            run(script);
        }
        pending.clear();
    }

    public void notifyReady() {
        onWebReady();
    }

    /** Stops delivering events. */
    public synchronized void release() {
        released = true;
        pending.clear();
    }

    /** Sends an event (name and JSON data) to the page's "onAppEvent" handler. */
    public synchronized void sendEvent(String name, Object data) {
        if (released) {
            return;
        }
        String script = "window.onAppEvent && window.onAppEvent(" + GSON.toJson(name) + "," + GSON.toJson(data) + ")";
        if (ready) {
            run(script);
        } else {
            pending.add(script);
        }
    }
}

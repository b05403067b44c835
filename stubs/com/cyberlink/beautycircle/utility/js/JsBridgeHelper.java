// Stand-in for the community module's helper that sends a data object to the page as an event.
package com.cyberlink.beautycircle.utility.js;

public final class JsBridgeHelper {
    private JsBridgeHelper() {
    }

    public static void send(JsEventBridge bridge, Object event) {
        JsEventHelper.send(bridge, event);
    }
}

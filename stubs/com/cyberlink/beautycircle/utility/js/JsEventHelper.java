// Stand-in for the community module's helper that sends a data object to the page as an event.
package com.cyberlink.beautycircle.utility.js;

public final class JsEventHelper {
    private JsEventHelper() {
    }

    public static void send(JsEventBridge bridge, Object event) {
        if (bridge != null && event != null) {
            bridge.sendEvent(event.getClass().getSimpleName(), event);
        }
    }
}

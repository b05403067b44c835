// Stand-in for the community module's LiveEntryEvent (logged only).
package com.cyberlink.beautycircle.controller.clflurry;

public final class LiveEntryEvent {
    private LiveEntryEvent() {
    }

    public static void log(String source) {
        new BcEvent("LiveEntryEvent").put("source", source).send();
    }
}

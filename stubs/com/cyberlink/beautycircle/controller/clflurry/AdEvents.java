// Stand-in for the community module's AdEvents (logged only).
package com.cyberlink.beautycircle.controller.clflurry;

public final class AdEvents {
    private AdEvents() {
    }

    public static void log(String source) {
        new BcEvent("AdEvents").put("source", source).send();
    }
}

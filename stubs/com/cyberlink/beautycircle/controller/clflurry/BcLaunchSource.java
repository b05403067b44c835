// Stand-in for the community module's launch source holder, read when community events are logged.
package com.cyberlink.beautycircle.controller.clflurry;

public final class BcLaunchSource {
    /** How the community was launched. */
    public static String source;

    private BcLaunchSource() {
    }
}

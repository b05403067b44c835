// Stand-in for the community module's entry page holder, read when community events are logged.
package com.cyberlink.beautycircle.controller.clflurry;

public final class BcEntrySource {
    /** The page through which the user entered the community. */
    public static String page;

    private BcEntrySource() {
    }
}

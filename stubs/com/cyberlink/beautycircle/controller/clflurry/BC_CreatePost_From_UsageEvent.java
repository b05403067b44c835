// Stand-in for the community module's create-post source holder, read when a post event is logged.
package com.cyberlink.beautycircle.controller.clflurry;

public final class BC_CreatePost_From_UsageEvent {
    /** Where the post being created came from. */
    public static String source;

    private BC_CreatePost_From_UsageEvent() {
    }
}

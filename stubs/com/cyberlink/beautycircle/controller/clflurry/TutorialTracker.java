// Stand-in for the community module's sign-up funnel holder: where a sign-in prompt came from, read when events are logged.
package com.cyberlink.beautycircle.controller.clflurry;

public final class TutorialTracker {
    /** The login source reported to shop pages. */
    public static final String LOGIN_SOURCE = "ymk";

    public static String source;
    public static String entryPoint;
    public static String userId;
    public static String userType;

    private TutorialTracker() {
    }
}

// Stand-in for the community module's resume hook: counts the app's screen resumes.
package com.cyberlink.beautycircle.utility;

public final class ExternalResumeHelper {
    private static volatile long lastResume;

    private ExternalResumeHelper() {
    }

    public static void onResume() {
        lastResume = System.currentTimeMillis();
    }
}

// Stand-in for the community module's one-time start-up: loads the module's preferences once.
package com.cyberlink.beautycircle;

public final class ModuleInitializer {
    private static volatile boolean initialized;

    private ModuleInitializer() {
    }

    public static void initialize() {
        if (!initialized) {
            synchronized (ModuleInitializer.class) {
                if (!initialized) {
                    BcPreferences.getInstance();
                    initialized = true;
                }
            }
        }
    }
}

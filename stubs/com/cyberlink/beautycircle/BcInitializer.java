// Stand-in for the community module's start-up entry used by camera screens.
package com.cyberlink.beautycircle;

public final class BcInitializer {
    private BcInitializer() {
    }

    public static void initialize() {
        ModuleInitializer.initialize();
    }
}

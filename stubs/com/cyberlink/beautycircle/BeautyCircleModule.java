// Stand-in for the community module's start-up entry: makes sure the module's preferences are ready before a screen uses it.
package com.cyberlink.beautycircle;

public final class BeautyCircleModule {
    private BeautyCircleModule() {
    }

    public static void init() {
        ModuleInitializer.initialize();
    }

    public static void initialize() {
        ModuleInitializer.initialize();
    }
}

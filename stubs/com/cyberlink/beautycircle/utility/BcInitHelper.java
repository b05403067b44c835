// Stand-in for the community module's start-up with the app's configuration: keeps the configuration for the module.
package com.cyberlink.beautycircle.utility;

import com.cyberlink.beautycircle.ModuleInitializer;
import com.cyberlink.beautycircle.model.InitConfig;

public final class BcInitHelper {
    private static volatile InitConfig config;

    private BcInitHelper() {
    }

    public static void init(InitConfig initConfig) {
        config = initConfig;
        ModuleInitializer.initialize();
    }
}

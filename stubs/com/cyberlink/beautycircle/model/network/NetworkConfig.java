// Stand-in for the community module's server configuration: page URLs that the server hands out.
package com.cyberlink.beautycircle.model.network;

import com.cyberlink.beautycircle.BcLib;
import com.pf.common.utility.PromisedTask;

import java.util.Collections;

public class NetworkConfig {
    private static volatile NetworkConfig loaded;

    public String productUrlPrefix;
    public String shopUrl;
    public String cartUrl;

    /** Asks the community server for its configuration and keeps it. */
    public static <P> PromisedTask<P, Void, NetworkConfig> load() {
        return BcHttp.task(() -> {
            NetworkConfig config = BcHttp.parse(BcHttp.get("/api/config", Collections.emptyMap()), NetworkConfig.class);
            loaded = config;
            return config;
        });
    }

    /** The prefix of product page URLs: the loaded one, or the server's product path. */
    public static String getProductUrlPrefix() {
        NetworkConfig config = loaded;
        if (config != null && config.productUrlPrefix != null) {
            return config.productUrlPrefix;
        }
        return BcLib.getBcServer() + "/product/";
    }
}

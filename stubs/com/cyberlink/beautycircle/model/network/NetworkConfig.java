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

    /**
     * The cart page URL of the server's configuration, which is loaded first if it was not yet;
     * null when the server cannot be reached.
     */
    public static String getCartUrl() {
        NetworkConfig config = loaded;
        if (config == null) {
            try {
                config = NetworkConfig.<Void>load().get();
            } catch (Exception e) {
                return null;
            }
        }
        return config.cartUrl;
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

// Stand-in for the community module's consultation server settings: the server's configuration and the consultation log.
package com.cyberlink.beautycircle.utility.doserver;

import com.cyberlink.beautycircle.model.network.BcHttp;
import com.pf.common.AppContext;
import com.pf.common.utility.PromisedTask;

public final class DoNetworkManager {
    /** Gift kinds the server hands out. */
    public enum GiftType {
        POU_ENTER_CONSULTATION("POU_ENTER_CONSULTATION", "1");

        private final String type;
        private final String on;

        GiftType(String type, String on) {
            this.type = type;
            this.on = on;
        }

        public String getType() {
            return type;
        }

        /** The setting value that means the gift is switched on. */
        public String getOn() {
            return on;
        }
    }

    /** The two sides of a consultation. */
    public enum UserRole {
        USER, BA
    }

    /** The server's configuration answer. */
    public static class Response {
        public boolean enableConsult;
        /** Signed-out users may call as guests. */
        public boolean enableGuestCall;
        public Misc misc;
    }

    public static class Misc {
        public AppVer appVer;
        public String introCover;
        public String introVideo;
        public int minAge;
    }

    public static class AppVer {
        public String minimum;
        public String latest;
    }

    private static volatile DoNetworkManager instance;
    private static volatile Logger logger;

    /** The last configuration loaded from the server; config and response name the same answer. */
    public Response response;
    public Response config;

    private DoNetworkManager() {
    }

    public static DoNetworkManager getInstance() {
        if (instance == null) {
            synchronized (DoNetworkManager.class) {
                if (instance == null) {
                    instance = new DoNetworkManager();
                }
            }
        }
        return instance;
    }

    /** The consultation log file. */
    public static Logger getLogger() {
        if (logger == null) {
            logger = Logger.create(AppContext.get(), 1);
        }
        return logger;
    }

    /** Loads the server's configuration into the shared instance. */
    public static <P> PromisedTask<P, Void, DoNetworkManager> fetch() {
        return BcHttp.task(() -> {
            Response r = BcHttp.parse(BcHttp.get("/api/consult/config", DoHttp.params()), Response.class);
            DoNetworkManager m = getInstance();
            m.response = r;
            m.config = r;
            return m;
        });
    }

    /** Fetches the configuration again, as a Single. */
    public static io.reactivex.Single<DoNetworkManager> refresh() {
        return DoNetworkManager.<Void>fetch().toSingle();
    }

    public void log(String tag, String message) {
        getLogger().log(tag, message);
    }

    public void debug(String tag, String message) {
        getLogger().d(tag, message);
    }

    public void error(String tag, String message) {
        getLogger().error(tag, message);
    }

    public void logDebug(String tag, String message) {
        debug(tag, message);
    }

    public void logInfo(String tag, String message) {
        log(tag, message);
    }

    public void logError(String tag, String message) {
        error(tag, message);
    }
}

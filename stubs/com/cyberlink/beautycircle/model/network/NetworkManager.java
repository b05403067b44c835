// Stand-in for the community module's start-up data: the URLs the community server hands out at start.
package com.cyberlink.beautycircle.model.network;

import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class NetworkManager {
    /** What the server's init answer holds. */
    public static class Config {
        public Post post;

        public static class Post {
            public String listPostByLookAct;
        }
    }

    /** The init answer, once loaded. */
    public static volatile Config config;

    private static Future<Config> pending;

    private NetworkManager() {
    }

    /** The loading of the init answer; {@link #await()} waits for it. */
    public static final class InitTask {
        private final Future<Config> future;

        InitTask(Future<Config> future) {
            this.future = future;
        }

        public Config await() throws InterruptedException, ExecutionException {
            return future.get();
        }
    }

    /** Loads the init answer once; a failed load is tried again on the next call. */
    public static synchronized InitTask init() {
        if (pending == null || (pending.isDone() && config == null)) {
            pending = BcHttp.EXECUTOR.submit(() -> {
                Config c = BcHttp.parse(BcHttp.get("/api/init", Collections.emptyMap()), Config.class);
                config = c;
                return c;
            });
        }
        return new InitTask(pending);
    }
}

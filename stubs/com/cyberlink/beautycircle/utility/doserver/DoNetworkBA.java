// Stand-in for the community module's consultation server API (beauty advisors).
package com.cyberlink.beautycircle.utility.doserver;

import com.google.gson.reflect.TypeToken;
import com.pf.common.utility.PromisedTask;

public final class DoNetworkBA {
    private DoNetworkBA() {
    }

    /** The server's answer: a status and the result. */
    public static class Result<T> {
        public String status;
        public T result;

        public T getResult() {
            return result;
        }
    }

    /** Whether a user is a beauty advisor, and whether the advisor is online. */
    public static class IsBAResult {
        public boolean isBA;
        public boolean online;
        public Long brandId;
        public DoNetworkUser.Store store;

        public DoNetworkUser.Store getStore() {
            return store;
        }

        public boolean isBA() {
            return isBA;
        }

        public boolean isOnline() {
            return online;
        }

        public Long getBrandId() {
            return brandId;
        }
    }

    public static <P> PromisedTask<P, Void, Result<IsBAResult>> isBA(long userId, boolean noCheckLog) {
        return DoHttp.get("/ba/is-ba", DoHttp.params("userId", userId, "noCheckLog", noCheckLog), new TypeToken<Result<IsBAResult>>() { }.getType());
    }

    public static <P> PromisedTask<P, Void, Result<IsBAResult>> isBA(long userId) {
        return isBA(userId, false);
    }

    public static <P> PromisedTask<P, Void, Result<IsBAResult>> checkIsBA(Long userId) {
        return isBA(userId != null ? userId : 0L, false);
    }
}

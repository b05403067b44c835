// Stand-in for the community module's consultation-server client: JSON calls under /api/consult on the community server.
package com.cyberlink.beautycircle.utility.doserver;

import com.cyberlink.beautycircle.model.network.BcHttp;
import com.google.gson.JsonObject;
import com.pf.common.utility.PromisedTask;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

final class DoHttp {
    private DoHttp() {
    }

    static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            m.put(String.valueOf(keyValues[i]), keyValues[i + 1]);
        }
        return m;
    }

    /** GETs the path and parses the answer as the given type. */
    static <P, R> PromisedTask<P, Void, R> get(final String path, final Map<String, Object> query, final Type type) {
        return BcHttp.task(() -> BcHttp.GSON.<R>fromJson(BcHttp.get("/api/consult" + path, query), type));
    }

    /** GETs a path that answers one item's fields (status NOT_FOUND: none) and parses them as the given type, or null. */
    static <T> T getOne(final String path, final Map<String, Object> query, final Class<T> type) throws IOException {
        JsonObject answer = BcHttp.parse(BcHttp.get("/api/consult" + path, query), JsonObject.class);
        return "NOT_FOUND".equals(answer.has("status") ? answer.get("status").getAsString() : null) ? null : BcHttp.GSON.fromJson(answer, type);
    }

    /** POSTs the form and parses the answer as the given type. */
    static <P, R> PromisedTask<P, Void, R> post(final String path, final Map<String, Object> form, final Type type) {
        return BcHttp.task(() -> BcHttp.GSON.<R>fromJson(BcHttp.postForm("/api/consult" + path, form), type));
    }
}

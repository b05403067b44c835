// Stand-in for the maker's common library: JSON views of objects, handing on to Gson.
package com.pf.common.utility;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GsonUtils {
    private static final Gson GSON = new Gson();

    /** Writes objects as JSON text. */
    public static final class Serializer {
        private Serializer() {
        }

        public String toJson(Object value) {
            return GSON.toJson(value);
        }
    }

    public static final Serializer SERIALIZER = new Serializer();

    private GsonUtils() {
    }

    /** The object's top-level JSON fields; nested values are kept as JSON text, null fields left out. */
    public static Map<String, String> toStringMap(Object value) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : GSON.toJsonTree(value).getAsJsonObject().entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonNull()) {
                continue;
            }
            map.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
        }
        return map;
    }
}

// Stand-in for the maker's common library: a shared Gson.
package com.pf.common.json;

import com.google.gson.Gson;

public final class JsonUtils {
    public static final Gson GSON = JsonHelper.GSON;

    private JsonUtils() {
    }
}

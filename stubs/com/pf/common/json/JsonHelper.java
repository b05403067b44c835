// Stand-in for the maker's common library: the shared JSON converter, handing on to Gson.
package com.pf.common.json;

import com.google.gson.Gson;

public final class JsonHelper {
    public static final Gson GSON = new Gson();
    public static final Gson CONVERTER = GSON;
    public static final Gson INSTANCE = GSON;

    private JsonHelper() {
    }
}

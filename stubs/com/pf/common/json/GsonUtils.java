// Stand-in for the maker's common library: a shared Gson.
package com.pf.common.json;

import com.google.gson.Gson;

public final class GsonUtils {
    public static final Gson gson = JsonHelper.GSON;

    private GsonUtils() {
    }
}

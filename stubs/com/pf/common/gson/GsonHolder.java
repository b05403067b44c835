// Stand-in for the maker's common library: a shared Gson.
package com.pf.common.gson;

import com.google.gson.Gson;

public final class GsonHolder {
    public static final Gson GSON = new Gson();

    private GsonHolder() {
    }
}

// Stand-in for the maker's common library: the Gson used for plain JSON responses.
package com.pf.common.core;

import com.google.gson.Gson;

public final class PlainResponse {
    public static final Gson DEFAULT = new Gson();

    private PlainResponse() {
    }
}

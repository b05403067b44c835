// Adapter for Gson's GsonBuilder under the short name that the app's code uses: hands on to it.
package com.google.gson;

public final class f {
    private final GsonBuilder builder = new GsonBuilder().setFieldNamingStrategy(com.google.gson.a.c.NAMING);

    /** create */
    public e c() {
        return new e(builder.create());
    }
}

// Adapter for Gson's Gson class under the short name that the app's code uses: hands on to Gson.
package com.google.gson;

import java.lang.reflect.Type;

public final class e {
    private final Gson gson;

    public e(Gson gson) {
        this.gson = gson;
    }

    public e() {
        this(new Gson());
    }

    /** fromJson(json, classOfT) */
    public <T> T a(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }

    /** fromJson(json, typeToken.getType()) */
    public <T> T a(String json, com.google.gson.b.a_2<T> token) {
        return gson.fromJson(json, token.b());
    }

    /** fromJson(json, typeOfT) */
    public <T> T a(String json, Type type) {
        return gson.fromJson(json, type);
    }

    /** toJson */
    public String b(Object value) {
        return gson.toJson(value);
    }
}

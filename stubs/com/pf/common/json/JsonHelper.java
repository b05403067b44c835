// Stand-in for the maker's common library: the shared JSON converter, handing on to Gson.
package com.pf.common.json;

import com.google.gson.Gson;

public final class JsonHelper {
    public static final Gson GSON = new Gson();
    public static final Gson CONVERTER = GSON;
    public static final Gson INSTANCE = GSON;

    private JsonHelper() {
    }

    /** The JSON object in the text; an empty object for empty or malformed text. */
    public static org.json.JSONObject parseObject(String text) {
        if (text == null || text.isEmpty()) {
            return new org.json.JSONObject();
        }
        try {
            return new org.json.JSONObject(text);
        } catch (org.json.JSONException e) {
            return new org.json.JSONObject();
        }
    }
}

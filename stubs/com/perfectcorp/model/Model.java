// Stand-in for the maker's JSON model base class, written from the app's call sites: parses and writes
// JSON with Gson (field names are the JSON keys).
package com.perfectcorp.model;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Model {
    private static final Gson GSON = new GsonBuilder().serializeNulls()
            // An address (a Uri field) is a JSON string.
            .registerTypeHierarchyAdapter(Uri.class, new TypeAdapter<Uri>() {
                @Override
                public void write(JsonWriter out, Uri uri) throws IOException {
                    out.value(uri.toString());
                }

                @Override
                public Uri read(JsonReader in) throws IOException {
                    return Uri.parse(in.nextString());
                }
            }.nullSafe()).create();

    /** This model as JSON text. */
    @Override
    public String toString() {
        return GSON.toJson(this);
    }

    /** This model as a JSON object. */
    public JSONObject toJSON() {
        return toJSON(this);
    }

    // ---- parsing

    /** The model of type cls in json, or null when json is empty or not valid. */
    public static <T> T fromJson(Class<T> cls, String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return GSON.fromJson(json, cls);
        } catch (JsonSyntaxException | IllegalStateException e) {
            return null;
        }
    }

    public static <T> T parse(Class<T> cls, String json) {
        return fromJson(cls, json);
    }

    public static <T> T fromJsonObject(Class<T> cls, JSONObject json) {
        return json == null ? null : fromJson(cls, json.toString());
    }

    public static <T> T parseFromJson(Class<T> cls, JSONObject json) {
        return fromJsonObject(cls, json);
    }

    /** The list of models of type cls in a JSON array text; null when it is empty or not valid. */
    public static <T> List<T> listFromJson(Class<T> cls, String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            JsonElement element = new JsonParser().parse(json);
            if (!element.isJsonArray()) {
                return null;
            }
            List<T> result = new ArrayList<>();
            for (JsonElement e : element.getAsJsonArray()) {
                result.add(GSON.fromJson(e, cls));
            }
            return result;
        } catch (JsonSyntaxException | IllegalStateException e) {
            return null;
        }
    }

    public static <T> List<T> parseList(Class<T> cls, String json) {
        return listFromJson(cls, json);
    }

    public static <T> List<T> parseList(Class<T> cls, JSONArray json) {
        return json == null ? null : listFromJson(cls, json.toString());
    }

    public static <T> List<T> parseListFromJson(Class<T> cls, JSONArray json) {
        return parseList(cls, json);
    }

    /** A JSON object of values of type cls, keyed by name; an empty map when json is empty or not valid. */
    public static <T> JSONMap<T> parseJSONMap(Class<T> cls, String json) {
        JSONMap<T> result = new JSONMap<>();
        if (json == null || json.trim().isEmpty()) {
            return result;
        }
        try {
            Type type = TypeToken.getParameterized(Map.class, String.class, cls).getType();
            Map<String, T> map = GSON.fromJson(json, type);
            if (map != null) {
                result.putAll(map);
            }
        } catch (JsonSyntaxException | IllegalStateException e) {
            result.clear();
        }
        return result;
    }

    // ---- writing

    /** Any object as JSON text. */
    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    /** Any object as a JSON object (an empty object when it is not one). */
    public static JSONObject toJSON(Object value) {
        try {
            return new JSONObject(GSON.toJson(value));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** A JSON object of values keyed by name. */
    public static class JSONMap<T> extends HashMap<String, T> {
        @Override
        public String toString() {
            return GSON.toJson(this);
        }
    }
}

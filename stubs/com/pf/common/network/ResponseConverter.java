// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/** Turns a response body into the result of a request. */
public interface ResponseConverter<T> {
    T convert(String response) throws Exception;

    /** Hands the body on unchanged. */
    class StringConverter implements ResponseConverter<String> {
        @Override
        public String convert(String response) {
            return response;
        }
    }

    /** Reads the body as JSON of the given type. */
    class GsonConverter<T> implements ResponseConverter<T> {
        private final Gson gson;
        private final TypeToken<T> type;

        public GsonConverter(Gson gson, TypeToken<T> type) {
            this.gson = gson;
            this.type = type;
        }

        @Override
        public T convert(String response) {
            return gson.fromJson(response, type.getType());
        }
    }

    /** Reads the body as JSON of the given type. */
    class JsonConverter<T> extends GsonConverter<T> {
        public JsonConverter(Gson gson, TypeToken<T> type) {
            super(gson, type);
        }
    }
}

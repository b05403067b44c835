// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/** A response converter; GsonParser reads the body as JSON of the given type. */
public interface ResponseParser<T> extends ResponseConverter<T> {
    class GsonParser<T> extends ResponseConverter.GsonConverter<T> implements ResponseParser<T> {
        public GsonParser(Gson gson, TypeToken<T> type) {
            super(gson, type);
        }
    }
}

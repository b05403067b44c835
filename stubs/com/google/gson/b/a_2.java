// Adapter for Gson's TypeToken under the short name that the app's code uses (made as an anonymous
// subclass, new a_2<T>() {}, so that the type argument is kept).
package com.google.gson.b;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class a_2<T> {
    private final Type type;

    protected a_2() {
        Type superclass = getClass().getGenericSuperclass();
        if (!(superclass instanceof ParameterizedType)) {
            throw new IllegalStateException("a_2 must be created with its type argument");
        }
        this.type = ((ParameterizedType) superclass).getActualTypeArguments()[0];
    }

    /** getType */
    public Type b() {
        return type;
    }

    public TypeToken<?> toTypeToken() {
        return TypeToken.get(type);
    }
}

// Adapter for Gson's SerializedName under the short name that the app's code uses: a() is its value.
// Gson itself reads only its own annotation, so a Gson that must honour this one is built with
// c.NAMING as its field naming strategy.
package com.google.gson.a;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.FieldNamingStrategy;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface c {
    /** The JSON name of the field. */
    String a();

    /** Field naming that uses this annotation's name, else the field's own name. */
    FieldNamingStrategy NAMING = field -> {
        c name = field.getAnnotation(c.class);
        return name != null ? name.a() : FieldNamingPolicy.IDENTITY.translateName(field);
    };
}

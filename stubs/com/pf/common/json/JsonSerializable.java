// Stand-in for the maker's common library: marker annotation.
package com.pf.common.json;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JsonSerializable {
}

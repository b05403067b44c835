// Stand-in for the maker's network response cache row (id, type, data, last modified), written from the
// app's call sites.
package com.perfectcorp.model;

import java.util.Date;

public class Cache extends Model {
    public String id;
    public String type;
    public String data;
    public Date lastModified;

    public Cache() {
    }

    public Cache(String id, String type, String data, Date lastModified) {
        this.id = id;
        this.type = type;
        this.data = data;
        this.lastModified = lastModified;
    }

    /** A response that can be stored in the cache. */
    public interface Cacheable {
        /** The id the response is stored under. */
        String getCacheKey();

        /** The cache row holding the response. */
        Cache toCache();
    }
}

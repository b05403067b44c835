// Stand-in for the maker's network response cache row (id, type, data, last modified), written from the
// app's call sites.
package com.perfectcorp.model;

public class Cache extends Model {
    public String id;
    public String type;
    public String data;
    public Long lastModified;

    public Cache() {
    }

    public Cache(String id, String type, String data, Long lastModified) {
        this.id = id;
        this.type = type;
        this.data = data;
        this.lastModified = lastModified;
    }

    /** A response that can be stored in the cache. */
    public interface Cacheable {
    }
}

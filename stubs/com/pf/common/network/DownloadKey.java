// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network;

import com.pf.common.network.keys.NetworkKey;

/** A download key made from an id (a GUID or a URL); keys with the same id are equal. */
public class DownloadKey implements Downloader.Key, NetworkKey {
    public static final DownloadKey EMPTY = new DownloadKey("");

    private final String id;

    DownloadKey(String id) {
        this.id = id != null ? id : "";
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DownloadKey && id.equals(((DownloadKey) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "DownloadKey(" + id + ")";
    }

    public static final class Factory {
        private Factory() {
        }

        public static DownloadKey create(String id) {
            return new DownloadKey(id);
        }

        public static DownloadKey of(String id) {
            return create(id);
        }

        public static DownloadKey forId(String id) {
            return create(id);
        }
    }

    /** A key made from an item GUID. */
    public static class GuidKey extends DownloadKey {
        GuidKey(String guid) {
            super(guid);
        }

        public static GuidKey of(String guid) {
            return new GuidKey(guid);
        }

        public String getGuid() {
            return getId();
        }
    }

    /** A key made from an item GUID. */
    public static class Guid extends GuidKey {
        Guid(String guid) {
            super(guid);
        }

        public static Guid of(String guid) {
            return new Guid(guid);
        }

        public static Guid create(String guid) {
            return of(guid);
        }
    }
}

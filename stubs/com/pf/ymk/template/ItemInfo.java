// Stand-in for the maker's template item info (one downloadable item of a template), written from the
// app's call sites.
package com.pf.ymk.template;

public class ItemInfo {
    private final String guid;
    private final String thumbnailPath;

    public ItemInfo(String guid, String thumbnailPath) {
        this.guid = guid == null ? "" : guid;
        this.thumbnailPath = thumbnailPath == null ? "" : thumbnailPath;
    }

    public String getGuid() {
        return guid;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }
}

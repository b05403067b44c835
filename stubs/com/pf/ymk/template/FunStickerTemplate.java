// Stand-in for the maker's fun sticker template of the live camera, written from the app's call sites.
package com.pf.ymk.template;

public class FunStickerTemplate {
    public static final FunStickerTemplate NONE = new FunStickerTemplate("", "");

    private final String guid;
    private final String path;

    public FunStickerTemplate(String guid, String path) {
        this.guid = guid == null ? "" : guid;
        this.path = path == null ? "" : path;
    }

    public String getGuid() {
        return guid;
    }

    public String getPath() {
        return path;
    }
}

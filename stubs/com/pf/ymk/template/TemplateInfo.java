// Stand-in for the maker's template info (a feature name entry), written from the app's call sites.
package com.pf.ymk.template;

public class TemplateInfo {
    private final String guid;
    private final String name;
    private final boolean promotion;

    public TemplateInfo(String guid, String name, boolean promotion) {
        this.guid = guid == null ? "" : guid;
        this.name = name == null ? "" : name;
        this.promotion = promotion;
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public boolean isPromotion() {
        return promotion;
    }
}

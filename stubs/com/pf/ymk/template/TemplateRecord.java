// Stand-in for the maker's template colour record (one row of a look's colours), written from the
// app's call sites.
package com.pf.ymk.template;

public class TemplateRecord {
    public final String item;
    public final String featureType;
    public final String color;
    public final String intensity;
    public final String sourceType;
    public final String extra;
    public final String ext1;
    public final String ext2;

    public TemplateRecord(String item, String featureType, String color, String intensity, String sourceType,
            String extra, String ext1, String ext2) {
        this.item = item;
        this.featureType = featureType;
        this.color = color;
        this.intensity = intensity;
        this.sourceType = sourceType;
        this.extra = extra;
        this.ext1 = ext1;
        this.ext2 = ext2;
    }
}

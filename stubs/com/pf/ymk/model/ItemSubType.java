// Stand-in for the maker's makeup item sub-type enum (contour/highlight, eyelashes/mascara), written
// from the app's call sites.
package com.pf.ymk.model;

import android.text.TextUtils;

public enum ItemSubType {
    NONE("", "", 0, YMKFeatures.EventFeature.UNDEFINED, BeautyMode.UNDEFINED),
    CONTOUR("contour", "contour", 1, YMKFeatures.EventFeature.FaceContourPattern, BeautyMode.FACE_CONTOUR),
    HIGHLIGHT("highlight", "highlight", 2, YMKFeatures.EventFeature.FaceHighlight, BeautyMode.FACE_CONTOUR),
    HIGHLIGHT_CONTOUR("highlight_contour", "highlight_contour", 3, YMKFeatures.EventFeature.HighlightContour, BeautyMode.FACE_CONTOUR),
    EYELASHES("eyelashes", "eyelashes", 4, YMKFeatures.EventFeature.FakeEyelashes, BeautyMode.EYE_LASHES),
    MASCARA("mascara", "mascara", 5, YMKFeatures.EventFeature.Eyelashes, BeautyMode.EYE_LASHES);

    private final String name;
    private final String deepLinkType;
    private final int code;
    private final YMKFeatures.EventFeature eventFeature;
    private final BeautyMode beautyMode;

    ItemSubType(String name, String deepLinkType, int code, YMKFeatures.EventFeature eventFeature, BeautyMode beautyMode) {
        this.name = name;
        this.deepLinkType = deepLinkType;
        this.code = code;
        this.eventFeature = eventFeature;
        this.beautyMode = beautyMode;
    }

    public String getName() {
        return name;
    }

    /** The name that intents and templates carry (as getName). */
    public String getValue() {
        return name;
    }

    public String getDeepLinkType() {
        return deepLinkType;
    }

    public int getCode() {
        return code;
    }

    public YMKFeatures.EventFeature getEventFeature() {
        return eventFeature;
    }

    /** The sub type of that name for the mode; NONE when the name is empty, unknown or of another mode. */
    public static ItemSubType fromName(BeautyMode mode, String name) {
        if (TextUtils.isEmpty(name)) {
            return NONE;
        }
        String n = name.trim();
        for (ItemSubType t : values()) {
            if (t != NONE && (t.name.equalsIgnoreCase(n) || t.name().equalsIgnoreCase(n))
                    && (mode == null || mode == t.beautyMode)) {
                return t;
            }
        }
        return NONE;
    }

    public static ItemSubType from(BeautyMode mode, String name) {
        return fromName(mode, name);
    }

    public static ItemSubType of(BeautyMode mode, String name) {
        return fromName(mode, name);
    }

    /** The sub type of a SKU's sub type field. */
    public static ItemSubType fromSkuSubtype(BeautyMode mode, String skuSubType) {
        return fromName(mode, skuSubType);
    }
}

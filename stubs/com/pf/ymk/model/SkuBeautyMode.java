// Stand-in for the maker's SKU feature types and modes, written from the app's call sites.
package com.pf.ymk.model;

import java.util.Locale;

public final class SkuBeautyMode {
    private SkuBeautyMode() {
    }

    /** The feature type names that the SKU server and templates use (the lower-case constant name). */
    public enum FeatureType {
        UNDEFINED, LIPSTICK, EYE_SHADOW, EYE_LINE, EYE_LASH, EYE_BROW, BLUSH, SKIN_TONE, FACE_CONTOUR_PATTERN,
        HAIR_DYE, EYE_CONTACT, SKIN_CARE;

        public String getName() {
            return name().toLowerCase(Locale.US);
        }

        @Override
        public String toString() {
            return getName();
        }

        public static FeatureType fromName(String name) {
            if (name != null) {
                for (FeatureType t : values()) {
                    if (t.getName().equalsIgnoreCase(name.trim())) {
                        return t;
                    }
                }
            }
            return UNDEFINED;
        }
    }

    /** A feature type narrowed by its sub type (e.g. contour against highlight). */
    public enum FeatureMode {
        UNDEFINED(FeatureType.UNDEFINED, ItemSubType.NONE),
        LIPSTICK(FeatureType.LIPSTICK, ItemSubType.NONE),
        EYE_SHADOW(FeatureType.EYE_SHADOW, ItemSubType.NONE),
        EYE_LINE(FeatureType.EYE_LINE, ItemSubType.NONE),
        EYE_LASHES(FeatureType.EYE_LASH, ItemSubType.EYELASHES),
        MASCARA(FeatureType.EYE_LASH, ItemSubType.MASCARA),
        EYE_BROW(FeatureType.EYE_BROW, ItemSubType.NONE),
        BLUSH(FeatureType.BLUSH, ItemSubType.NONE),
        SKIN_TONE(FeatureType.SKIN_TONE, ItemSubType.NONE),
        FACE_CONTOUR_PATTERN(FeatureType.FACE_CONTOUR_PATTERN, ItemSubType.CONTOUR),
        FACE_HIGHLIGHT(FeatureType.FACE_CONTOUR_PATTERN, ItemSubType.HIGHLIGHT),
        HAIR_DYE(FeatureType.HAIR_DYE, ItemSubType.NONE),
        EYE_CONTACT(FeatureType.EYE_CONTACT, ItemSubType.NONE);

        private final FeatureType featureType;
        private final ItemSubType subType;

        FeatureMode(FeatureType featureType, ItemSubType subType) {
            this.featureType = featureType;
            this.subType = subType;
        }

        public FeatureType getFeatureType() {
            return featureType;
        }

        public ItemSubType getSubType() {
            return subType;
        }

        /** The mode of that type and sub type; the type's plain mode when the sub type has none of its own. */
        public static FeatureMode of(FeatureType type, ItemSubType subType) {
            FeatureMode plain = UNDEFINED;
            for (FeatureMode m : values()) {
                if (m.featureType == type) {
                    if (m.subType == subType) {
                        return m;
                    }
                    if (plain == UNDEFINED) {
                        plain = m;
                    }
                }
            }
            return plain;
        }
    }
}

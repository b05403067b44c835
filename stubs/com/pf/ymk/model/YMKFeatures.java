// Stand-in for the maker's analytics feature names, written from the app's call sites.
package com.pf.ymk.model;

import java.util.Locale;

public final class YMKFeatures {
    private YMKFeatures() {
    }

    /** The analytics feature of a beauty mode, or of its sub type where that has its own. */
    public static EventFeature getEventFeature(BeautyMode mode, ItemSubType subType) {
        if (subType != null && subType != ItemSubType.NONE) {
            EventFeature feature = subType.getEventFeature();
            if (feature != EventFeature.UNDEFINED) {
                return feature;
            }
        }
        return mode == null ? EventFeature.UNDEFINED : mode.getEventFeature();
    }

    public enum EventFeature {
        UNDEFINED, Looks, SkinSmoothener, Foundation, ShineRemoval, BlemishRemoval, RedEyeRemoval, EyeBagRemoval,
        EyeEnlarger, EyeSparkle, DoubleEyelid, TeethWhitener, FaceReshaper, NoseEnhance, EyeShadow, EyeLiner,
        Eyelashes, FakeEyelashes, Eyebrows, EyeColor, LipColor, Blush, FaceContourPattern, FaceHighlight, FaceContour, HighlightContour, HairDye,
        FaceArt, Mustache, Wig, EyeWear, HairBand, Necklace, Earrings, Hat;

        /** Snake-case name, e.g. "eye_shadow" for EyeShadow. */
        private String snake() {
            if (this == UNDEFINED) {
                return "undefined";
            }
            return name().replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.US);
        }

        public String getEventName() {
            return name();
        }

        public String getFeatureName() {
            return snake();
        }

        public String getFeatureId() {
            return snake();
        }

        public String getLiveCamFeatureName() {
            return snake();
        }

        /** Prefix of the analytics parameter keys of this feature, e.g. "eye_shadow_". */
        public String getKeyPrefix() {
            return snake() + "_";
        }
    }
}

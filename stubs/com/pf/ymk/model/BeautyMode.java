// Stand-in for the maker's makeup feature enum, written from the app's call sites: each feature with
// its SKU feature type, analytics feature, makeup group and the type names that deep links and the
// content server use.
package com.pf.ymk.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public enum BeautyMode {
    UNDEFINED(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.UNDEFINED, MakeupMode.UNDEFINED, "", 0),
    SKIN_SMOOTHER(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.SkinSmoothener, MakeupMode.FACE, "skin_smoother", F.GENERAL),
    SKIN_TONER(SkuBeautyMode.FeatureType.SKIN_TONE, YMKFeatures.EventFeature.Foundation, MakeupMode.FACE, "skin_toner", F.SKU | F.LOOK),
    SHINE_REMOVAL(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.ShineRemoval, MakeupMode.FACE, "shine_removal", F.GENERAL),
    BLEMISH_REMOVAL(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.BlemishRemoval, MakeupMode.FACE, "blemish_removal", F.GENERAL),
    RED_EYE_REMOVAL(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.RedEyeRemoval, MakeupMode.EYE, "red_eye_removal", F.GENERAL),
    EYE_BAG_REMOVAL(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.EyeBagRemoval, MakeupMode.EYE, "eye_bag_removal", F.GENERAL),
    EYE_ENLARGER(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.EyeEnlarger, MakeupMode.EYE, "eye_enlarger", F.GENERAL),
    EYE_SPARKLE(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.EyeSparkle, MakeupMode.EYE, "eye_sparkle", F.GENERAL),
    DOUBLE_EYELID(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.DoubleEyelid, MakeupMode.EYE, "double_eyelid", F.LOOK),
    TEETH_WHITENER(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.TeethWhitener, MakeupMode.MOUTH, "teeth_whitener", F.GENERAL),
    FACE_RESHAPER(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.FaceReshaper, MakeupMode.FACE, "face_reshaper", F.GENERAL),
    CONTOUR_NOSE(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.NoseEnhance, MakeupMode.FACE, "contour_nose", F.GENERAL),
    EYE_SHADOW(SkuBeautyMode.FeatureType.EYE_SHADOW, YMKFeatures.EventFeature.EyeShadow, MakeupMode.EYE, "eye_shadow", F.SKU | F.LOOK),
    EYE_LINES(SkuBeautyMode.FeatureType.EYE_LINE, YMKFeatures.EventFeature.EyeLiner, MakeupMode.EYE, "eye_line", F.SKU | F.LOOK),
    EYE_LASHES(SkuBeautyMode.FeatureType.EYE_LASH, YMKFeatures.EventFeature.Eyelashes, MakeupMode.EYE, "eye_lash", F.SKU | F.LOOK),
    EYE_BROW(SkuBeautyMode.FeatureType.EYE_BROW, YMKFeatures.EventFeature.Eyebrows, MakeupMode.EYE, "eye_brow", F.SKU | F.LOOK),
    EYE_CONTACT(SkuBeautyMode.FeatureType.EYE_CONTACT, YMKFeatures.EventFeature.EyeColor, MakeupMode.EYE, "eye_contact", F.SKU | F.LOOK),
    LIP_STICK(SkuBeautyMode.FeatureType.LIPSTICK, YMKFeatures.EventFeature.LipColor, MakeupMode.MOUTH, "lipstick", F.SKU | F.LOOK),
    BLUSH(SkuBeautyMode.FeatureType.BLUSH, YMKFeatures.EventFeature.Blush, MakeupMode.FACE, "blush", F.SKU | F.LOOK),
    FACE_CONTOUR(SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN, YMKFeatures.EventFeature.FaceContourPattern, MakeupMode.FACE, "face_contour_pattern", F.SKU | F.LOOK),
    HAIR_DYE(SkuBeautyMode.FeatureType.HAIR_DYE, YMKFeatures.EventFeature.HairDye, MakeupMode.WIG, "hair_dye", F.SKU | F.LOOK),
    FACE_ART(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.FaceArt, MakeupMode.FACE, "face_art", F.LOOK),
    FACE_ART_LAYER_2(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.FaceArt, MakeupMode.FACE, "face_art_layer2", F.LOOK),
    MUSTACHE(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.Mustache, MakeupMode.FACE, "mustache", F.LOOK),
    WIG(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.Wig, MakeupMode.WIG, "wig", F.LOOK | F.CACHE),
    EYE_WEAR(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.EyeWear, MakeupMode.ACCESSORY, "eye_wear", F.LOOK | F.ACCESSORY),
    HAIR_BAND(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.HairBand, MakeupMode.ACCESSORY, "hair_band", F.LOOK | F.ACCESSORY),
    NECKLACE(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.Necklace, MakeupMode.ACCESSORY, "necklace", F.LOOK | F.ACCESSORY),
    EARRINGS(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.Earrings, MakeupMode.ACCESSORY, "earrings", F.LOOK | F.ACCESSORY),
    HAT(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.Hat, MakeupMode.ACCESSORY, "hat", F.LOOK | F.ACCESSORY);

    private static final class F {
        /** Flags: a feature with general (non-palette) settings. */
        private static final int GENERAL = 1;
        /** Flags: a feature whose items are SKUs. */
        private static final int SKU = 2;
        /** Flags: a feature that is saved to a look. */
        private static final int LOOK = 4;
        /** Flags: an accessory. */
        private static final int ACCESSORY = 8;
        /** Flags: a feature with its own makeup cache. */
        private static final int CACHE = 16;
    }

    private final SkuBeautyMode.FeatureType featureType;
    private final YMKFeatures.EventFeature eventFeature;
    private final MakeupMode makeupMode;
    private final String deepLinkType;
    private final int flags;

    BeautyMode(SkuBeautyMode.FeatureType featureType, YMKFeatures.EventFeature eventFeature, MakeupMode makeupMode,
            String deepLinkType, int flags) {
        this.featureType = featureType;
        this.eventFeature = eventFeature;
        this.makeupMode = makeupMode;
        this.deepLinkType = deepLinkType;
        this.flags = flags;
    }

    public SkuBeautyMode.FeatureType getFeatureType() {
        return featureType;
    }

    public YMKFeatures.EventFeature getEventFeature() {
        return eventFeature;
    }

    public MakeupMode getMakeupMode() {
        return makeupMode;
    }

    /** The type name that deep links and consultation messages use, e.g. "eye_shadow". */
    public String getDeepLinkType() {
        return deepLinkType;
    }

    /** Whether the feature's panel loads a makeup setting (template) on entry: the features saved to a look (EditingSessionPanel.onResume). */
    public boolean hasGeneralSetting() {
        return (flags & F.LOOK) != 0;
    }

    public boolean isAccessory() {
        return (flags & F.ACCESSORY) != 0;
    }

    public boolean shouldBeSavedToLook() {
        return (flags & F.LOOK) != 0;
    }

    /** 1 for a feature with its own makeup cache (the wig), 0 for the shared cache. */
    public int getMakeupCacheMode() {
        return (flags & F.CACHE) != 0 ? 1 : 0;
    }

    /** The features whose items are SKUs, in declaration order. */
    public static List<BeautyMode> getSkuFeatures() {
        List<BeautyMode> result = new ArrayList<>();
        for (BeautyMode m : values()) {
            if ((m.flags & F.SKU) != 0) {
                result.add(m);
            }
        }
        return Collections.unmodifiableList(result);
    }

    /** The feature of a deep-link type (or its SKU feature type name); UNDEFINED when unknown. */
    public static BeautyMode valueOfDeepLinkType(String type) {
        if (TextUtils.isEmpty(type)) {
            return UNDEFINED;
        }
        String t = type.trim();
        for (BeautyMode m : values()) {
            if (m != UNDEFINED && m.deepLinkType.equalsIgnoreCase(t)) {
                return m;
            }
        }
        return valueOfSkuType(t);
    }

    /** The first feature of a SKU feature type name, e.g. "skin_tone"; UNDEFINED when unknown. */
    public static BeautyMode valueOfSkuType(String skuType) {
        SkuBeautyMode.FeatureType type = SkuBeautyMode.FeatureType.fromName(skuType);
        if (type == SkuBeautyMode.FeatureType.UNDEFINED) {
            return UNDEFINED;
        }
        for (BeautyMode m : values()) {
            if (m.featureType == type) {
                return m;
            }
        }
        return UNDEFINED;
    }

    /** The feature of a makeup item type of the content server (deep-link or SKU type names). */
    public static BeautyMode valueOfMakeupItemType(String itemType) {
        return valueOfDeepLinkType(itemType);
    }
}

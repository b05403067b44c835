/*
 * Logs taps in the editor's feature menu. A class with no instances holds the PromotionFeature
 * entries and the FeatureClickEvent type. Both public constructors reduce their argument to a
 * feature name string, and the private constructor sends it as "FeatureName".
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_All_Features_Clicks: a feature (or promotion entry) tapped in the editor's feature menu.
 */
public final class YMKAllFeaturesClicksEvent {
    /**
     * Private, so the outer class is only a namespace for the nested types.
     */
    private YMKAllFeaturesClicksEvent() {
    }

    /**
     * Menu entries that open another app or page rather than an editing feature.
     */
    public enum PromotionFeature {
        COVER_GIRL("CoverGirl"),
        NAILS("Nails"),
        FUN_CAM("FunCam"),
        ;

        private final String featureName;

        PromotionFeature(String featureName) {
            this.featureName = featureName;
        }

        public String getFeatureName() {
            return featureName;
        }
    }

    public static class FeatureClickEvent extends FlurryEvent {
        public FeatureClickEvent(final YMKFeatures.EventFeature feature) {
            this(feature.getFeatureName());
        }

        public FeatureClickEvent(final PromotionFeature feature) {
            this(feature.getFeatureName());
        }

        private FeatureClickEvent(final String featureName) {
            // Uses the one-argument super, without the "1" that the other events here pass, and
            // builds its params from an empty map, not versionParams().
            super("YMK_All_Features_Clicks");
            final Map<String, String> params = new HashMap<>();
            params.put("FeatureName", featureName);
            addCommonParams(params);
        }
    }
}

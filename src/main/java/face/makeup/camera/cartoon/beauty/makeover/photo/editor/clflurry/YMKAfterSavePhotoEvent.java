/*
 * Logs which feature a saved photo was used with next, as the feature_name value of the
 * FeatureName constant given.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.Map;

/**
 * YMK_After_Save_Photo: which feature was used with a photo after it was saved.
 */
public class YMKAfterSavePhotoEvent extends FlurryEvent {
    /**
     * The value sent is each constant's name field, not its Java name: ddCropMakeupCollage sends
     * "makeup_collage" and U sends "u".
     */
    public enum FeatureName {
        BeautyCircle("beauty_circle"),
        Share("share"),
        U("u"),
        ddCropMakeupCollage("makeup_collage"),
        ;

        private final String name;

        FeatureName(String name) {
            this.name = name;
        }
    }

    public YMKAfterSavePhotoEvent(final FeatureName featureName) {
        super("YMK_After_Save_Photo", "1");
        final Map<String, String> params = versionParams();
        // featureName.name reads the private field, not Enum.name(), so Share sends "share", not
        // "Share".
        params.put("feature_name", featureName.name);
        addCommonParams(params);
    }
}

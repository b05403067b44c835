/*
 * Holds process-wide static state that event objects read through the package-private getters: the
 * current effect, the look name, type and source, and the camera type. Pages write this state
 * through the public setters, and the last write wins. resetToOriginalLook sets all four look
 * fields at once, and setEnabled and setLookGuid forward to it and to setLookName.
 * createTryoutEvent chooses which tryout event class to build, based on whether video consultation
 * is on.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import android.text.TextUtils;

import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.selfie.EffectUtility;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveBaseFragment;

/**
 * 全局流水事件用到的特定状态和帮助方法
 */
public class EventHelper {

    /**
     * Until a setter runs, the fields hold these starting values, so lookName is "" rather than
     * "original".
     */
    private static String effectName = "";
    private static String lookName = "";
    private static String lookType = "";
    private static LookSource lookSource = LookSource.EDIT;
    private static CamType camType = CamType.MAKEUP;


    public static void resetToOriginalLook(boolean isFromEdit) {
        // setLookName turns this value into "original", so after a reset getLookName returns
        // "original".
        setLookName("default_original_looks");
        setLookType("Original");
        setLookSource(isFromEdit ? LookSource.EDIT : LookSource.MAKEUP_CAM);
        setEffectName("original");
    }

    /*
     effect name
      */
    public static void setEffectName(String effectName) {
        EventHelper.effectName = effectName;
        // Also records the effect in EffectUtility, so that utility and this field always hold the
        // same effect.
        EffectUtility.setCurrentEffect(EventHelper.effectName);
    }


    static String getEffectName() {
        return effectName;
    }

    /*
     look name
      */
    public static void setLookName(String lookName) {
        // Null, empty and the default tag all collapse to "original": setLookName(null) stores
        // "original", and setLookName("abc") stores "abc".
        if (TextUtils.isEmpty(lookName) || "default_original_looks".equals(lookName)) {
            EventHelper.lookName = "original";
        } else {
            EventHelper.lookName = lookName;
        }
    }

    public static String getLookName() {
        return lookName;
    }

    // The camera pages name the look by its GUID; it is the same value as the look name.
    public static void setLookGuid(String lookGuid) {
        setLookName(lookGuid);
    }

    /**
     * Returns the normalized look name, so an empty or default GUID comes back as "original".
     */
    public static String getLookGuid() {
        return getLookName();
    }

    // The camera page calls this on start, where other pages call resetToOriginalLook.
    public static void setEnabled(boolean isFromEdit) {
        resetToOriginalLook(isFromEdit);
    }

    /*
      look type
       */
    public static void setLookType(String type) {
        lookType = type;
    }

    static String getLookType() {
        return lookType;
    }

    /*
    look source
     */

    public static void setLookSource(LookSource lookSource) {
        EventHelper.lookSource = lookSource;
    }

    public enum LookSource {
        MAKEUP_CAM, EDIT
    }


    static LookSource getLookSource() {
        return lookSource;
    }


    public static YMKTryoutEvent createTryoutEvent(YMKFeatures.EventFeature feature, YMKTryoutEvent.Page page,
                                                   LiveBaseFragment.ButtonController buttonController,
                                                   YMK1To1TryoutEvent.Operation operation) {
        // With video consultation on, the page argument is ignored and buttonController and
        // operation go into the one-to-one event. Otherwise only feature and page are used.
        if (VideoConsultationUtility.isEnabled()) {
            return new YMK1To1TryoutEvent(feature, buttonController, operation);
        }
        return new YMKTryoutEvent(feature, page);
    }

    /*
     cam type
      */

    public static void setCamType(EventHelper.CamType camType) {
        EventHelper.camType = camType;
    }

    public static EventHelper.CamType getCamType() {
        return camType;
    }

    static String getCamTypeName() {
        // Returns the constant's lowercase tag, for example SHADE_FINDER_CAM gives
        // "shadefinder_cam".
        return camType.name;
    }

    public enum CamType {
        MAKEUP("makeup"),
        SKINCARE("skincare"),
        HAIRCAM("haircam"),
        AI_TRANSFER_UPLOAD("ai_transfer_upload"),
        AI_TRANSFER_TAKE_PHOTO("ai_transfer_take_photo"),
        PHOTO_MAKEUP("photo_makeup"),
        SHADE_FINDER_CAM("shadefinder_cam"),;

        private final String name;

        CamType(String name) {
            this.name = name;
        }
    }

}

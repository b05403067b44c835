/*
 * Logs YMK_Tryout events on top of YMKApplyBaseEvent, adding page, source, selection and barcode
 * keys to the inherited params map. The public constructor runs the package-private one, which
 * writes source extras and the page. It then adds is_user_selected and barcode_id, and adds the
 * source when the quick-launch brand preference is on. The static flags and the shared static
 * source decide these values for every later event.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import android.text.TextUtils;

import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ExclusiveModeUnit;

import java.util.Map;

/**
 * YMK_Tryout
 */

public class YMKTryoutEvent extends YMKApplyBaseEvent {
    private static boolean kissMode = false;
    private static boolean userSelected = false;

    YMKTryoutEvent(final String eventName,
                   final YMKFeatures.EventFeature eventFeature,
                   final Page page) {

        super(eventName, eventFeature);

        // BARCODE_SCAN gets no source extras here, and the Page entries also leave it out of
        // putSource.
        if (source != Source.BARCODE_SCAN) {
            this.source.putSourceExtras(params);
        }
        page.putPage(params);
    }

    public YMKTryoutEvent(final YMKFeatures.EventFeature eventFeature,
                          final Page page) {
        this("YMK_Tryout", eventFeature, page);
        putExtraParams();

        // Default barcode_id will be used from ExclusiveModeUnit
        params.put("is_user_selected", selectedValue());
        if (!TextUtils.isEmpty(ExclusiveModeUnit.getBarcode())) {
            params.put("barcode_id", ExclusiveModeUnit.getBarcode());
        }

        if (QuickLaunchPreferenceHelper.BrandPreference.isEnabled()) {
            // This assigns the shared static source. Any other source stays CM_GENERIC for later
            // events and pages until something sets it again.
            if (source != Source.AI_TRANSFER && source != Source.BARCODE_SCAN && source != Source.SHADE_FINDER_CAM) {
                source = Source.CM_GENERIC;
            }
            source.putSource(params);
        }
    }

    @Override
    void getInitialId() {
        putBaseParams();
        params.put("ver", "19");
    }

    private static String selectedValue() {
        if (QuickLaunchPreferenceHelper.BrandPreference.isEnabled()) {
            // With the brand preference on, kiss mode takes precedence over userSelected. With it
            // off, kissMode is ignored.
            return kissMode ? "kiss" : yesNo(userSelected);
        } else {
            return yesNo(userSelected);
        }
    }

    public static void setUserSelectedOptions(final boolean selected , final boolean kiss) {
        userSelected = selected;
        kissMode = kiss;
    }

    /**
     * The feature is set only while fillFeatureParams runs and is then cleared to null, so self
     * does not keep it.
     */
    public static void applyFeature(final YMKFeatures.EventFeature eventFeature, final DataEditCenter.ColorSlotBase slot, final YMKTryoutEvent self) {
        self.setFeature(eventFeature);
        YMKApplyBaseEvent.fillFeatureParams(eventFeature, slot, self);
        self.setFeature(null);
    }

    public enum Page {
        LIVE_CAM("livecam") {
            @Override
            void putPage(Map<String, String> params) {
                super.putPage(params);
                // The live cam page adds the source only for AI_TRANSFER and SHADE_FINDER_CAM.
                // HAIR_CAM uses the base putPage, and NONE adds nothing, not even a page key.
                if (source == Source.AI_TRANSFER || source == Source.SHADE_FINDER_CAM) {
                    source.putSource(params);
                }
            }
        },
        FEATURE_ROOM("featureroom") {
            @Override
            void putPage(Map<String, String> params) {
                super.putPage(params);
                if (source != Source.BARCODE_SCAN) {
                    source.putSource(params);
                }
            }
        },
        HAIR_CAM("haircam"),
        NONE("") {
            @Override
            void putPage(Map<String, String> params) {
            }
        };

        private final String name;

        Page(final String name) {
            this.name = name;
        }

        void putPage(Map<String, String> params) {
            params.put("page", name);
        }
    }
}

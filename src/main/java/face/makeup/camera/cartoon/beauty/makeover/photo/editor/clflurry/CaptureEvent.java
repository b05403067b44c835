/*
 * Builds the "YMK_Capture" apply event. It records the current look and effect names and an
 * ai_transfer flag when requested, adds brand-mode source fields, and then the shared apply
 * parameters from YMKApplyBaseEvent. applyFeature adds one feature's parameters to an existing
 * event, setting that feature only for the duration of the putFeatureParams call.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;

import java.util.HashMap;

public class CaptureEvent extends YMKApplyBaseEvent {

    public CaptureEvent(final boolean bAiTransfer) {
        super("YMK_Capture");
        params = new HashMap<>();
        params.put("look_guid", EventHelper.getLookName());
        params.put("effect_guid", EventHelper.getEffectName());
        if (bAiTransfer) {
            params.put("ai_transfer", yesNo(true));
        }

        if (QuickLaunchPreferenceHelper.BrandPreference.isEnabled()) {
            // In brand mode, any source other than AI transfer, barcode scan or shade-finder
            // camera is reported as CM_GENERIC.
            if (source != Source.AI_TRANSFER && source != Source.BARCODE_SCAN && source != Source.SHADE_FINDER_CAM) {
                source = Source.CM_GENERIC;
            }
            source.putParams(params);
        }

        putApplyParams();
        // Written after putApplyParams, so "8" replaces any "ver" entry it put.
        params.put("ver", "8");
    }

    public static void applyFeature(final YMKFeatures.EventFeature feature, final DataEditCenter.ColorSlotBase colorSlotBase, final CaptureEvent event) {
        event.setFeature(feature);
        putFeatureParams(feature, colorSlotBase, event);
        event.setFeature(null);
    }
}

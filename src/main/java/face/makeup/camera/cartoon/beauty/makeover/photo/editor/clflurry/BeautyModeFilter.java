/*
 * Decides, for analytics, whether the user's current makeup differs from the selected look.
 * isLookChanged compares the current DataEditCenter with one built for the look that EventHelper
 * names, over the modes that getModes returns. When no real look applies, it instead reports
 * whether any of those modes has an effect. The mode set depends on EventHelper's look source: the
 * editable modes for EDIT, otherwise the camera modes minus the excluded ones and
 * FACE_ART_LAYER_2.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import android.text.TextUtils;

import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;

import java.util.Collections;

public class BeautyModeFilter {

    private static final Iterable<BeautyMode> editModes = DataEditCenter.EDITABLE_MODES;
    /**
     * Guava's filter returns a lazy view, so both exclusions are applied again each time this
     * iterable is walked.
     */
    private static final Iterable<BeautyMode> makeupModes = FluentIterable.from(ApplyEffectCtrl.CAMERA_MODES)
            .filter(Predicates.not(Predicates.in(ApplyEffectCtrl.EXCLUDED_MODES)))
            .filter(Predicates.not(Predicates.in(Collections.singletonList(BeautyMode.FACE_ART_LAYER_2))));

    public static boolean isLookChanged(DataEditCenter dataEditCenter, boolean checkMakeupCamChanged) {
        // The look comparison runs only for a non-empty name other than "original", and only when
        // the makeup-camera case below does not apply; otherwise any effect at all counts as a
        // change.
        if (!TextUtils.isEmpty(EventHelper.getLookName()) && !"original".equals(EventHelper.getLookName()) && !isMakeupCamChanged(checkMakeupCamChanged)) {
            final DataEditCenter lookDataEditCenter = DataEditCenter.forLook(EventHelper.getLookName(), null);
            for (BeautyMode beautyMode : getModes()) {
                if (lookDataEditCenter.hasEffect(beautyMode)) {
                    if (!dataEditCenter.hasEffect(beautyMode)) {
                        return true;
                    }
                    // A mode present in both is still a change when the look's color slot differs
                    // from the current one; if the look has no slot for that mode, the colors are
                    // not compared.
                    final DataEditCenter.ColorSlotBase currentSlot = dataEditCenter.getColorSlot(beautyMode);
                    final DataEditCenter.ColorSlotBase lookSlot = lookDataEditCenter.getColorSlot(beautyMode);
                    if (lookSlot != null && !lookSlot.isSameAs(currentSlot)) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return hasAnyMode(dataEditCenter);
        }
    }

    private static boolean isMakeupCamChanged(boolean checkMakeupCamChanged) {
        // True only when the caller asks for this check, the look came from the makeup camera, and
        // a real effect name (non-empty, not "original") is set; isLookChanged then skips the look
        // comparison.
        return checkMakeupCamChanged && EventHelper.getLookSource() == EventHelper.LookSource.MAKEUP_CAM
                && !TextUtils.isEmpty(EventHelper.getEffectName()) && !"original".equals(EventHelper.getEffectName());
    }

    private static boolean hasAnyMode(DataEditCenter result) {
        for (BeautyMode beautyMode : getModes()) {
            if (result.hasEffect(beautyMode)) {
                return true;
            }
        }
        return false;
    }

    private static Iterable<BeautyMode> getModes() {
        return EventHelper.getLookSource() == EventHelper.LookSource.EDIT ? editModes : makeupModes;
    }

}

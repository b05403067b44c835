/*
 * Connects a BaseSliderPanel slider to the skin-smoothing intensity. applyValue stores the
 * progress in the session's DataEditCenter, and readValue reads it back for display. The category
 * and beauty mode select the skin smoothener effect, and logFeatureView sends its page-view event.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.slider;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;

public class SkinSmoothenerPanel extends BaseSliderPanel {

    @Override
    void logFeatureView() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.SkinSmoothener).send();
    }

    @Override
    protected void applyValue(@NonNull final DataEditCenter sessionData, final int progress) {
        sessionData.setSkinSmoothIntensity(progress);
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.SKIN_SMOOTHER;
    }

    @Override
    protected float readValue(@Nullable DataEditCenter dataEdit) {
        // With no session data, or a stored intensity below 0, the slider starts at 0. For
        // example, a stored 50 shows as 50.0f.
        return dataEdit != null && dataEdit.getSkinSmoothIntensity() >= 0 ? dataEdit.getSkinSmoothIntensity() : 0.0f;
    }

    @Override
    Stylist.StylistCategory getCategory() {
        return Stylist.getInstance().skinSmoothener;
    }
}

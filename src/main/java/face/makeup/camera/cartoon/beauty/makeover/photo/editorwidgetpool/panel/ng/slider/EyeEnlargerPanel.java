/*
 * Two-way slider panel for eye enlarging, built on SeekBarSliderPanel; it stores the eye-enlarger
 * intensity and renders with its category.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.slider;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;

import io.reactivex.Single;

public class EyeEnlargerPanel extends SeekBarSliderPanel {

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_ENLARGER;
    }

    @Override
    protected float readValue(DataEditCenter dataEditCenter) {
        // Negative intensities are kept because the bar runs both ways; only a null edit center or
        // values of -1000 and below read as 0, so -50 stays -50 and -1000 becomes 0.
        return dataEditCenter != null && dataEditCenter.getEyeEnlargerIntensity() > -1000 ? dataEditCenter.getEyeEnlargerIntensity() : 0.0F;
    }

    @Override
    protected void applyValue(DataEditCenter dataEditCenter, int value) {
        dataEditCenter.setEyeEnlargerIntensity(value);
    }

    @Override
    Stylist.StylistCategory getCategory() {
        return Stylist.getInstance().eyeEnlarger;
    }
    @Override
    protected Single<BeautifierTaskInfo> createTaskSingle() {
        return Single.just(new BeautifierTaskInfo.Builder().build());
    }

    @Override
    void logFeatureView() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.EyeEnlarger).log();
    }
}

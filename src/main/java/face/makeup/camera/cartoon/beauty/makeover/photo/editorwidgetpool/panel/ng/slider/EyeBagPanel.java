/*
 * Slider panel for eye-bag removal: it reads and writes the eye-bag intensity, renders with the
 * eye-bag category and logs its feature view. It uses the base seek bar, which stores the raw bar
 * position as the value.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.slider;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;

public class EyeBagPanel extends BaseSliderPanel {

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_BAG_REMOVAL;
    }

    @Override
    protected float readValue(DataEditCenter dataEditCenter) {
        // A null edit center or a negative intensity reads as 0, so -1 becomes 0; any value from 0
        // up is returned as stored.
        return dataEditCenter != null && dataEditCenter.getEyeBagRemovalIntensity() >= 0.0F ? dataEditCenter.getEyeBagRemovalIntensity() : 0.0F;
    }

    @Override
    protected void applyValue(DataEditCenter dataEditCenter, int value) {
        dataEditCenter.setEyeBagRemovalIntensity((float) value);
    }

    @Override
    Stylist.StylistCategory getCategory() {
        return Stylist.getInstance().eyeBagRemoval;
    }

    @Override
    void logFeatureView() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.EyeBagRemoval).log();
    }
}

package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKAllFeaturesClicksEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FeatureFaceClicksEvent;

/**
 * Click listener for the SkinSmoothener sub-item. It sends analytics only after entering finishes,
 * not on the tap itself.
 */
class SkinSmoothenerSubItemClickListener extends MakeupMenuBottomToolbar.SubItemClickListener {
    SkinSmoothenerSubItemClickListener(MakeupMenuBottomToolbar toolbar, BeautyMode mode) {
        toolbar.super(mode);
    }

    @Override
    void onEnterComplete() {
        // Each entry is reported to the all-features stream and to the face-specific stream, so
        // both counts stay in step.
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.SkinSmoothener).send();
        new FeatureFaceClicksEvent(YMKFeatures.EventFeature.SkinSmoothener).send();
    }
}

/*
 * Reports analytics when the blemish removal sub-item finishes entering, sending one event to the
 * all-features click stream and one to the face-feature click stream.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKAllFeaturesClicksEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FeatureFaceClicksEvent;

class BlemishRemovalSubItemClickListener extends MakeupMenuBottomToolbar.SubItemClickListener {
    BlemishRemovalSubItemClickListener(MakeupMenuBottomToolbar toolbar, BeautyMode mode) {
        // SubItemClickListener is an inner class of MakeupMenuBottomToolbar, so the qualified
        // super call binds this listener to the given toolbar instance.
        toolbar.super(mode);
    }

    @Override
    void onEnterComplete() {
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.BlemishRemoval).send();
        new FeatureFaceClicksEvent(YMKFeatures.EventFeature.BlemishRemoval).send();
    }
}

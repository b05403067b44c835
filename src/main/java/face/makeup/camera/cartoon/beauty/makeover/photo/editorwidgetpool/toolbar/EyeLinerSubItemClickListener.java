/*
 * Reports analytics when the eyeliner sub-item finishes entering, sending one event to the
 * all-features click stream and one to the eye-feature click stream.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKAllFeaturesClicksEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FeatureEyeClicksEvent;

class EyeLinerSubItemClickListener extends MakeupMenuBottomToolbar.SubItemClickListener {
    EyeLinerSubItemClickListener(MakeupMenuBottomToolbar toolbar, BeautyMode mode) {
        // The qualified super call ties this listener to the given toolbar, because the superclass
        // is an inner class of MakeupMenuBottomToolbar.
        toolbar.super(mode);
    }

    @Override
    void onEnterComplete() {
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.EyeLiner).send();
        new FeatureEyeClicksEvent(YMKFeatures.EventFeature.EyeLiner).send();
    }
}

/*
 * Reports analytics when the mustache sub-item finishes entering: an all-features click, a
 * face-feature click and a feature-room page view.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKAllFeaturesClicksEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FeatureFaceClicksEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FeatureRoomPageView;

class MustacheSubItemClickListener extends MakeupMenuBottomToolbar.SubItemClickListener {
    MustacheSubItemClickListener(MakeupMenuBottomToolbar toolbar, BeautyMode mode) {
        // The qualified super call ties this listener to the given toolbar, because the superclass
        // is an inner class of MakeupMenuBottomToolbar.
        toolbar.super(mode);
    }

    @Override
    void onEnterComplete() {
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.Mustache).send();
        new FeatureFaceClicksEvent(YMKFeatures.EventFeature.Mustache).send();
        new FeatureRoomPageView(YMKFeatures.EventFeature.Mustache).send();
    }
}

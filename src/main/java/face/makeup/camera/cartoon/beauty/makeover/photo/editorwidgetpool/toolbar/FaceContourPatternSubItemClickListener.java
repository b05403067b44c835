/*
 * Reports analytics when the face contour pattern sub-item finishes entering, sending an
 * all-features click event and a face-feature click event.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKAllFeaturesClicksEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FeatureFaceClicksEvent;

class FaceContourPatternSubItemClickListener extends MakeupMenuBottomToolbar.SubItemClickListener {
    FaceContourPatternSubItemClickListener(MakeupMenuBottomToolbar toolbar, BeautyMode mode, ItemSubType type) {
        // Unlike the sibling listeners, this one also passes an item subtype to the superclass,
        // through the qualified super call on the owning toolbar.
        toolbar.super(mode, type);
    }

    @Override
    void onEnterComplete() {
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.FaceContourPattern).send();
        new FeatureFaceClicksEvent(YMKFeatures.EventFeature.FaceContourPattern).send();
    }
}

/*
 * Reports Face Highlight usage from a makeup toolbar sub-item built for a beauty mode plus item
 * subtype: onEnterComplete sends an all-features click event, then logs a face-feature click
 * event, both tagged FaceHighlight.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKAllFeaturesClicksEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FeatureFaceClicksEvent;

class FaceHighlightSubItemClickListener extends MakeupMenuBottomToolbar.SubItemClickListener
{
    final MakeupMenuBottomToolbar toolbar;

    FaceHighlightSubItemClickListener(MakeupMenuBottomToolbar toolbar, BeautyMode beautyMode, ItemSubType itemSubType) {
        // Uses the base constructor that also takes itemSubType, with toolbar as the enclosing
        // instance; a null toolbar throws NullPointerException.
        toolbar.super(beautyMode, itemSubType);
        this.toolbar = toolbar;
    }
    
    @Override
    void onEnterComplete() {
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.FaceHighlight).send();
        new FeatureFaceClicksEvent(YMKFeatures.EventFeature.FaceHighlight).log();
    }
}

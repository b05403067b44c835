/*
 * Reports Nose Enhance usage from a makeup toolbar sub-item: onEnterComplete sends an all-features
 * click event, then logs a face-feature click event, both tagged NoseEnhance.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKAllFeaturesClicksEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FeatureFaceClicksEvent;

class NoseEnhanceSubItemClickListener extends MakeupMenuBottomToolbar.SubItemClickListener
{
    final MakeupMenuBottomToolbar toolbar;

    NoseEnhanceSubItemClickListener(MakeupMenuBottomToolbar toolbar, BeautyMode beautyMode) {
        // Qualified super binds toolbar as the inner base listener's enclosing instance; a null
        // toolbar throws NullPointerException.
        toolbar.super(beautyMode);
        this.toolbar = toolbar;
    }
    
    @Override
    void onEnterComplete() {
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.NoseEnhance).send();
        new FeatureFaceClicksEvent(YMKFeatures.EventFeature.NoseEnhance).log();
    }
}

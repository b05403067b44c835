/*
 * Reports Eye Color usage from a makeup toolbar sub-item: onEnterComplete sends an all-features
 * click event, then logs an eye-feature click event, each tagged EyeColor.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKAllFeaturesClicksEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FeatureEyeClicksEvent;

class EyeColorSubItemClickListener extends MakeupMenuBottomToolbar.SubItemClickListener
{
    final MakeupMenuBottomToolbar toolbar;

    EyeColorSubItemClickListener(MakeupMenuBottomToolbar toolbar, BeautyMode beautyMode) {
        // toolbar becomes the enclosing instance of the inner base listener, so it cannot be null
        // without a NullPointerException at construction.
        toolbar.super(beautyMode);
        this.toolbar = toolbar;
    }
    
    @Override
    void onEnterComplete() {
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.EyeColor).send();
        new FeatureEyeClicksEvent(YMKFeatures.EventFeature.EyeColor).log();
    }
}

/*
 * Reports Eye Sparkle usage from a makeup toolbar sub-item: onEnterComplete sends an all-features
 * click event and then logs an eye-feature click event, both tagged EyeSparkle.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKAllFeaturesClicksEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FeatureEyeClicksEvent;

class EyeSparkleSubItemClickListener extends MakeupMenuBottomToolbar.SubItemClickListener
{
    final MakeupMenuBottomToolbar toolbar;

    EyeSparkleSubItemClickListener(MakeupMenuBottomToolbar toolbar, BeautyMode beautyMode) {
        // Qualified super makes toolbar the enclosing instance of the inner base listener; null
        // here throws NullPointerException.
        toolbar.super(beautyMode);
        this.toolbar = toolbar;
    }
    
    @Override
    void onEnterComplete() {
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.EyeSparkle).send();
        new FeatureEyeClicksEvent(YMKFeatures.EventFeature.EyeSparkle).log();
    }
}

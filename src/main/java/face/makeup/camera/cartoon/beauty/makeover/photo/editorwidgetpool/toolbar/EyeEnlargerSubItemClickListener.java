/*
 * Reports Eye Enlarger usage from a makeup toolbar sub-item: onEnterComplete sends an all-features
 * click event and then logs an eye-feature click event, both tagged EyeEnlarger.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKAllFeaturesClicksEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FeatureEyeClicksEvent;

class EyeEnlargerSubItemClickListener extends MakeupMenuBottomToolbar.SubItemClickListener
{
    final MakeupMenuBottomToolbar toolbar;

    EyeEnlargerSubItemClickListener(MakeupMenuBottomToolbar toolbar, BeautyMode beautyMode) {
        // Qualified super binds toolbar as the inner base listener's enclosing instance; passing
        // null throws NullPointerException before the field is set.
        toolbar.super(beautyMode);
        this.toolbar = toolbar;
    }
    
    @Override
    void onEnterComplete() {
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.EyeEnlarger).send();
        new FeatureEyeClicksEvent(YMKFeatures.EventFeature.EyeEnlarger).log();
    }
}

/*
 * Reports Eye Shadow usage from a makeup toolbar sub-item: onEnterComplete sends an all-features
 * click event, then logs an eye-feature click event, both tagged EyeShadow.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKAllFeaturesClicksEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FeatureEyeClicksEvent;

class EyeShadowSubItemClickListener extends MakeupMenuBottomToolbar.SubItemClickListener
{
    final MakeupMenuBottomToolbar toolbar;

    EyeShadowSubItemClickListener(MakeupMenuBottomToolbar toolbar, BeautyMode beautyMode) {
        // The inner base listener needs an enclosing toolbar instance, supplied here; a null
        // toolbar throws NullPointerException.
        toolbar.super(beautyMode);
        this.toolbar = toolbar;
    }
    
    @Override
    void onEnterComplete() {
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.EyeShadow).send();
        new FeatureEyeClicksEvent(YMKFeatures.EventFeature.EyeShadow).log();
    }
}

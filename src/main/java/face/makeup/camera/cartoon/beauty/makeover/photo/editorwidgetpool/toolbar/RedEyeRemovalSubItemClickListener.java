/*
 * Reports Red Eye Removal usage from a makeup toolbar sub-item: onEnterComplete sends an
 * all-features click event and afterwards logs an eye-feature click event, both tagged
 * RedEyeRemoval.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKAllFeaturesClicksEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FeatureEyeClicksEvent;

class RedEyeRemovalSubItemClickListener extends MakeupMenuBottomToolbar.SubItemClickListener
{
    final MakeupMenuBottomToolbar toolbar;

    RedEyeRemovalSubItemClickListener(MakeupMenuBottomToolbar toolbar, BeautyMode beautyMode) {
        // The inner base listener needs toolbar as its enclosing instance; a null toolbar throws
        // NullPointerException before the field is assigned.
        toolbar.super(beautyMode);
        this.toolbar = toolbar;
    }
    
    @Override
    void onEnterComplete() {
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.RedEyeRemoval).send();
        new FeatureEyeClicksEvent(YMKFeatures.EventFeature.RedEyeRemoval).log();
    }
}

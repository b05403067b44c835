/*
 * Reports Eye Bag Removal usage from a makeup toolbar sub-item: onEnterComplete sends an
 * all-features click event and afterwards logs an eye-feature click event, both tagged
 * EyeBagRemoval.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKAllFeaturesClicksEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FeatureEyeClicksEvent;

class EyeBagRemovalSubItemClickListener extends MakeupMenuBottomToolbar.SubItemClickListener
{
    final MakeupMenuBottomToolbar toolbar;

    EyeBagRemovalSubItemClickListener(MakeupMenuBottomToolbar toolbar, BeautyMode beautyMode) {
        // Qualified super passes toolbar as the enclosing instance of the inner base listener; a
        // null toolbar fails here with NullPointerException.
        toolbar.super(beautyMode);
        this.toolbar = toolbar;
    }
    
    @Override
    void onEnterComplete() {
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.EyeBagRemoval).send();
        new FeatureEyeClicksEvent(YMKFeatures.EventFeature.EyeBagRemoval).log();
    }
}

/*
 * Reports Blush usage from a makeup toolbar sub-item: onEnterComplete sends an all-features click
 * event and then logs a face-feature click event, both tagged Blush.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKAllFeaturesClicksEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FeatureFaceClicksEvent;

class BlushSubItemClickListener extends MakeupMenuBottomToolbar.SubItemClickListener
{
    final MakeupMenuBottomToolbar toolbar;

    BlushSubItemClickListener(MakeupMenuBottomToolbar toolbar, BeautyMode beautyMode) {
        // Qualified super binds toolbar as the enclosing instance of the inner base listener; a
        // null toolbar throws NullPointerException.
        toolbar.super(beautyMode);
        this.toolbar = toolbar;
    }
    
    @Override
    void onEnterComplete() {
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.Blush).send();
        new FeatureFaceClicksEvent(YMKFeatures.EventFeature.Blush).log();
    }
}

/*
 * Reports Double Eyelid usage from a makeup toolbar sub-item: onEnterComplete first sends an
 * all-features click event, then logs an eye-feature click event, both tagged DoubleEyelid.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKAllFeaturesClicksEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FeatureEyeClicksEvent;

class DoubleEyelidSubItemClickListener extends MakeupMenuBottomToolbar.SubItemClickListener
{
    final MakeupMenuBottomToolbar toolbar;

    DoubleEyelidSubItemClickListener(MakeupMenuBottomToolbar toolbar, BeautyMode beautyMode) {
        // The base listener is an inner class of the toolbar, so toolbar must be supplied as its
        // enclosing instance; null throws NullPointerException.
        toolbar.super(beautyMode);
        this.toolbar = toolbar;
    }
    
    @Override
    void onEnterComplete() {
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.DoubleEyelid).send();
        new FeatureEyeClicksEvent(YMKFeatures.EventFeature.DoubleEyelid).log();
    }
}

/*
 * Reports Eye Wear usage from a makeup toolbar sub-item; onEnterComplete sends one all-features
 * click event tagged EyeWear and logs no eye-category event.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKAllFeaturesClicksEvent;

class EyeWearSubItemClickListener extends MakeupMenuBottomToolbar.SubItemClickListener
{
    final MakeupMenuBottomToolbar toolbar;

    EyeWearSubItemClickListener(MakeupMenuBottomToolbar toolbar, BeautyMode beautyMode) {
        // Binds toolbar as the enclosing instance required by the inner base listener.
        toolbar.super(beautyMode);
        this.toolbar = toolbar;
    }
    
    @Override
    void onEnterComplete() {
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.EyeWear).send();
    }
}

/*
 * Toggle panel for red-eye removal, built on TogglePanelBase. The switch state is stored in,
 * restored from and cleared to the session's red-eye Boolean. A null Boolean counts as no value,
 * so the base class resets it to false. Applies request image, thumbnail and preview output under
 * the red-eye removal category. Unlike blemish removal, this panel keeps the manual editing button
 * visible.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.toggle;

import android.view.View;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;

public class RedEyeRemovalPanel extends TogglePanelBase {

    @Override
    void resetPanZoomViewer() {
        // The base class calls this only on SKU retry; it sends the red-eye removal page-view
        // event.
        final FeatureRoomPageView service = new FeatureRoomPageView(YMKFeatures.EventFeature.RedEyeRemoval);
        service.send();
    }

    @Override
    protected void storeValue(final DataEditCenter sessionData, final boolean switchOn) {
        // The boolean is boxed before storing, because hasValue distinguishes a null field from a
        // stored value.
        sessionData.setRedEyeRemoval(Boolean.valueOf(switchOn));
    }

    @Override
    boolean hasValue(final DataEditCenter sessionData) {
        return sessionData != null &&
                sessionData.getRedEyeRemoval() != null;
    }

    @Override
    void restoreState(final DataEditCenter sessionData) {
        // This unboxes the stored Boolean and relies on hasValue having ruled out null first.
        setSwitchActivated(sessionData.getRedEyeRemoval());
    }

    @Override
    void clearState(final DataEditCenter sessionData) {
        sessionData.setRedEyeRemoval(Boolean.valueOf(false));
        setSwitchActivated(false);
    }

    @Override
    Stylist.StylistCategory setupEditButtons() {
        return Stylist.getInstance().redEyeRemoval;
    }

    @Override
    BeautifierTaskInfo updateCompareButton() {
        return BeautifierTaskInfo.newBuilder().needImage().needThumbnail().needPreview().build();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.RED_EYE_REMOVAL;
    }


    @Override
    protected int createTemplate() {
        // VISIBLE shows the manual editing button for this feature.
        return View.VISIBLE;
    }
}

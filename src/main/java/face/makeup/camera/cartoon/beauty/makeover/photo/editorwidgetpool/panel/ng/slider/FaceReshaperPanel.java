/*
 * Two-way slider panel for face reshaping, built on SeekBarSliderPanel. On each slider change it
 * first runs a preview render with the reshaper intensity and passes the result to
 * VenusHelper.runTask; SeekBarSliderPanel then runs the normal render. An intensity of zero skips
 * that extra work and completes at once.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.slider;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.VenusHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;

import io.reactivex.Single;
import io.reactivex.SingleSource;

import w.dialogs.BusyIndicatorDialog;

public class FaceReshaperPanel extends SeekBarSliderPanel {

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.FACE_RESHAPER;
    }

    @Override
    protected float readValue(DataEditCenter dataEditCenter) {
        // Values above -1000 are kept, negatives included; a null edit center or values of -1000
        // and below read as 0.
        return dataEditCenter != null && dataEditCenter.getFaceReshaperIntensity() > -1000 ? dataEditCenter.getFaceReshaperIntensity() : 0.0F;
    }

    @Override
    protected void applyValue(DataEditCenter dataEditCenter, int value) {
        dataEditCenter.setFaceReshaperIntensity(value);
    }

    @Override
    Stylist.StylistCategory getCategory() {
        return Stylist.getInstance().faceReshaper;
    }

    @Override
    void logFeatureView() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.FaceReshaper).log();
    }

    // Applies the reshape preview first, then runs the resulting task on a background scheduler.
    @Override
    protected Single<BeautifierTaskInfo> createTaskSingle() {
        // A zero intensity leaves nothing to reshape, so an empty task completes at once.
        if (!hasEdits()) {
            return Single.just(new BeautifierTaskInfo.Builder().build());
        }
        final BeautifierTaskInfo pending = BeautifierTaskInfo.newBuilder().withSmoothSkin().build();
        // The preview uses a new edit center with only the session's reshaper intensity copied in,
        // not the session data itself.
        DataEditCenter dataEditCenter = new DataEditCenter();
        dataEditCenter.setFaceReshaperIntensity(getSessionData().getFaceReshaperIntensity());
        return applyStyleAsync(new Stylist.StylistRequest.Builder(dataEditCenter, pending)
                .setPreview(true)
                .setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .build())
                .flatMap(new io.reactivex.functions.Function<BeautifierTaskInfo, SingleSource<BeautifierTaskInfo>>() {
                    @Override
                    public SingleSource<BeautifierTaskInfo> apply(BeautifierTaskInfo result) throws Exception {
                        // Runs the preview's resulting task info through VenusHelper, passing
                        // whether hair-cam mode is on.
                        return VenusHelper.getInstance().runTask(result, isHairCamMode());
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    private boolean hasEdits() {
        return getSessionData().getFaceReshaperIntensity() != 0;
    }
}

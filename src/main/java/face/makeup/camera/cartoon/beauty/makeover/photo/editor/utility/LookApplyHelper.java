/*
 * Loads a makeup look by id and turns it into a DataEditCenter ready for applying.
 * prepareOriginalLook runs the lookup on the AsyncTask thread pool and then downloads any missing
 * parts of the look. It then merges the look with the current image's edit state and the editor's
 * settings, and sets the watermark lock. loadDefaultOriginalLook chains that result through image
 * analysis and a Stylist apply on the main thread, fills accessory models from VenusHelper, and
 * stores the result as the current data edit. applyStylistLook instead picks between applying by
 * numeric look id, applying the VenusHelper default, or returning false when the Stylist cannot
 * apply. DebugTrace sections time each stage.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.os.AsyncTask;

import com.cyberlink.youcammakeup.jniproxy.ImageBuffer;
import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.guava.FileDownloadCallback;
import com.pf.common.guava.FutureChain;
import com.pf.common.guava.FutureHelper;
import com.pf.common.rx.RxFutures;
import com.pf.common.utility.progress.BusyIndicatorHandle;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug.DebugTrace;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.VenusHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.MakeupDownloadHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.ImageStateInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EditorFacade;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.accessorypreviewview.AccessoryDrawingCtrl;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar.WatermarkToolbar;

import java.util.List;

import w.dialogs.BusyIndicatorDialog;

public class LookApplyHelper {
    /**
     * Prepare original look setting
     */
    public static ListenableFuture<DataEditCenter> prepareOriginalLook(final String originalLookId) {
        // Opened here but closed only inside prepareOriginalLookSettingTraced, so it spans lookup,
        // download and setup on whichever thread finishes last.
        final DebugTrace.TraceSection traceAll = DebugTrace.begin("LookApplyHelper", "prepareOriginalLookSettingAsync");
        final DebugTrace.TraceSection traceDataUtils = DebugTrace.begin("LookApplyHelper", "TemplateUtils::getLook");
        // A ListenableFutureTask does nothing until it is run, so the execute call below is what
        // starts the chain; without it none of the transforms would ever fire.
        final ListenableFutureTask<YMKPrimitiveData.PrimitiveKind> lookDataFuture = ListenableFutureTask.create(
                () -> loadLookData(originalLookId, traceDataUtils));
        AsyncTask.THREAD_POOL_EXECUTOR.execute(lookDataFuture);

        // Download missing if needed
        return FutureChain.from(lookDataFuture)
                .transformAsync((AsyncFunction<YMKPrimitiveData.PrimitiveKind, Object>) kind
                        -> downloadMissingComponents((kind)))
                .transform((Function<YMKPrimitiveData.PrimitiveKind, DataEditCenter>) kind -> prepareOriginalLookSettingTraced(traceAll,
                        kind
                        ), AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The trace was begun by the caller before the task was queued, so its span includes time
     * spent waiting in the pool, not only the lookup.
     */
    private static YMKPrimitiveData.PrimitiveKind loadLookData(String originalLookId, DebugTrace.TraceSection traceDataUtils) throws Exception {
        final YMKPrimitiveData.PrimitiveKind originalLook = PanelDataCenter.getLookById(originalLookId);
        traceDataUtils.close();
        return originalLook;
    }

    /**
     * Returns the download future itself; the trace is closed from the completion callback, so
     * callers do not wait on the trace and it ends whenever the download finishes.
     */
    private static ListenableFuture downloadMissingComponents(YMKPrimitiveData.PrimitiveKind look) throws Exception {
        final DebugTrace.TraceSection trace =  DebugTrace.begin("LookApplyHelper", "DownloadMakeupHelper::checkLookAndDownloadMissingComponent");
        final ListenableFuture downloadMissingLookComponentFuture = MakeupDownloadHelper.downloadMakeup(look);
        FutureHelper.addCallback(downloadMissingLookComponentFuture, new FileDownloadCallback<YMKPrimitiveData.PrimitiveKind>() {
            @Override
            public void onComplete() {
                trace.close();
            }
        });

        return downloadMissingLookComponentFuture;
    }

    /**
     * Closes the inner trace before the outer one, so the outer span always encloses this step.
     */
    private static DataEditCenter prepareOriginalLookSettingTraced(DebugTrace.TraceSection traceAll, YMKPrimitiveData.PrimitiveKind look) {
        final DebugTrace.TraceSection trace = DebugTrace.begin("LookApplyHelper", "prepareOriginalLookSettingAsync::prepareOriginalLookSetting");
        final DataEditCenter dataEditCenter = prepareOriginalLookSetting(look);
        trace.close();
        traceAll.close();
        return dataEditCenter;
    }

    /**
     * Builds the look's DataEditCenter from the current image's edit state, copies in selected
     * settings from the editor, and sets the costume watermark lock as a side effect.
     */
    private static DataEditCenter prepareOriginalLookSetting(YMKPrimitiveData.PrimitiveKind originalLook) {
        final DebugTrace.TraceSection traceDataUtils = DebugTrace.begin("LookApplyHelper", "PanelDataCenter::getEffectsOfLook");
        final List<YMKPrimitiveData.Effect> effects;
        effects = PanelDataCenter.getEffectsOfLook(originalLook);
        traceDataUtils.close();

        final long imageId = StatusManager.getInstance().getImageId();
        final ImageStateInfo imageStateInfo = StatusManager.getInstance().getImageStateInfo(imageId);
        // State is null when there is no image state for the current image id or that state has no
        // edit state; getLook is then called with null.
        DataEditCenter state = imageStateInfo != null && imageStateInfo.getDataEditState() != null ? imageStateInfo.getDataEditState().getDataEditCenter() : null;

        final DebugTrace.TraceSection traceMakeupState = DebugTrace.begin("LookApplyHelper", "MakeupState::getLook");
        final DataEditCenter dataEditCenter = DataEditCenter.getLook(originalLook, state);
        traceMakeupState.close();

        // Scans the look's effects; only SKIN_SMOOTHER and DOUBLE_EYELID set a flag, and any other
        // beauty mode is ignored.
        boolean hasSkinEffect = false;
        boolean hasEyeEffect = false;
        for (YMKPrimitiveData.Effect effect : effects) {
            switch (effect.getBeautyMode()) {
                case SKIN_SMOOTHER:
                    hasSkinEffect = true;
                    break;
                case DOUBLE_EYELID:
                    hasEyeEffect = true;
                    break;
            }
        }

        {
            // Falls back to a fresh DataEditCenter when the editor holds none, so
            // copySpecificSetting always gets a non-null source.
            final DataEditCenter dataEdit =
                    (EditorFacade.statusManager.getDataEditor() != null) ? EditorFacade.statusManager.getDataEditor() : new DataEditCenter();

            final DebugTrace.TraceSection trace = DebugTrace.begin("LookApplyHelper", "MakeupState::copySpecificSetting");
            // Each flag is true when the look lacks that effect: a look with only SKIN_SMOOTHER
            // passes (false, true), and a look with neither passes (true, true).
            dataEditCenter.copySpecificSetting(dataEdit, !hasSkinEffect, !hasEyeEffect);
            trace.close();
        }

        final DebugTrace.TraceSection tracePanelDataCenter = DebugTrace.begin("LookApplyHelper", "PanelDataCenter::getLookType");
        final PanelDataCenter.LookType lookType = PanelDataCenter.getLookType(originalLook.getId());
        tracePanelDataCenter.close();

        // Locks only when brand mode is off, the costume watermark preference is on and the look
        // is a COSTUME look; every other case unlocks, so each call resets any lock left by an
        // earlier look.
        if (!QuickLaunchPreferenceHelper.BrandPreference.isEnabled() && PreferenceHelper.isCostumeWatermarkEnabled() && lookType == PanelDataCenter.LookType.COSTUME) {
            WatermarkToolbar.WatermarkDrawer.setLocked(true);
        } else {
            WatermarkToolbar.WatermarkDrawer.setLocked(false);
        }

        return dataEditCenter;
    }

    /**
     * Runs image analysis at level 80 on the image buffer for this edit, merges the result, then
     * fixes strength at 80 and clears the dirty flag so the analyzed state counts as unchanged.
     */
    public static DataEditCenter prepareAnalyzedSetting(DataEditCenter dataEditCenter) {
        final ImageBuffer imageBufferWithTone = VenusHelper.getImageBuffer(dataEditCenter);
        final DataEditCenter dataEdit = VenusHelper.applyAnalysisResult(dataEditCenter,
                VenusHelper.getInstance().analyzeImage(imageBufferWithTone, 80));
        dataEdit.setStrength(80);
        dataEdit.setDirty(false);
        return dataEdit;
    }

    /**
     * Uses the fixed id "default_original_looks" both to load the look and as the look guid of the
     * Stylist task; the prepared DataEditCenter is delivered on the main thread before the Stylist
     * step.
     */
    public static io.reactivex.Single<BeautifierTaskInfo> loadDefaultOriginalLook() {
        return RxFutures.fromFuture(prepareOriginalLook("default_original_looks"), CallingThread.MAIN)
                .flatMap((io.reactivex.functions.Function<DataEditCenter, io.reactivex.SingleSource<? extends BeautifierTaskInfo>>) dataEdit -> LookApplyHelper.createStylistTask(dataEdit));
    }

    /**
     * Analysis runs first so the Stylist request carries the analyzed settings; the Stylist result
     * is mapped on the main thread.
     */
    private static io.reactivex.SingleSource<BeautifierTaskInfo> createStylistTask(DataEditCenter dataEditCenter) throws Exception {
        final DataEditCenter dataEdit = LookApplyHelper.prepareAnalyzedSetting(dataEditCenter);
        final BeautifierTaskInfo info = BeautifierTaskInfo.builder().applyLook().lookGuid("default_original_looks").applyAll().build();
        final ListenableFuture<BeautifierTaskInfo> task = Stylist.getInstance().applyRequest(new Stylist.StylistRequest.Builder(dataEdit, info).build());
        return RxFutures.fromFuture(task, CallingThread.MAIN).map(result -> onStylistApplied(dataEdit, result));
    }

    /**
     * Accessory models are filled in and the Stylist apply is finished before the edit is
     * published as the current data edit, so the stored edit already holds the models.
     */
    private static BeautifierTaskInfo onStylistApplied(DataEditCenter dataEdit, BeautifierTaskInfo info) throws Exception {
        applyVenusValues(dataEdit);
        Stylist.getInstance().finishApply();
        StatusManager.getInstance().setCurrentDataEdit(dataEdit);
        return info;
    }

    /**
     * Only settings that exist get a model; earrings get separate left and right models taken from
     * the accessory model lookup.
     */
    public static void applyVenusValues(final DataEditCenter dataEdit) {
        if (dataEdit.getEyewearSetting() != null)
            dataEdit.getEyewearSetting().setModel(VenusHelper.getInstance().getEyewearModel());

        if (dataEdit.getHairbandSetting() != null)
            dataEdit.getHairbandSetting().setModel(VenusHelper.getInstance().getHairbandModel());

        if (dataEdit.getNecklaceSetting() != null)
            dataEdit.getNecklaceSetting().setModel(VenusHelper.getInstance().getNecklaceModel());

        if (dataEdit.getEarringsSetting() != null) {
            dataEdit.getEarringsSetting().setLeftModel(VenusHelper.getInstance().getAccessoryModel(AccessoryDrawingCtrl.AccessoryType.LEFT_EARRING));
            dataEdit.getEarringsSetting().setRightModel(VenusHelper.getInstance().getAccessoryModel(AccessoryDrawingCtrl.AccessoryType.RIGHT_EARRING));
        }

        if (dataEdit.getHatSetting() != null)
            dataEdit.getHatSetting().setModel(VenusHelper.getInstance().getHatModel());
    }

    /**
     * Returns false without applying when the Stylist cannot apply; a numeric look id (see
     * isValidLook) is applied by id, and anything else falls back to VenusHelper's default apply.
     */
    public static io.reactivex.Single<Boolean> applyStylistLook(DataEditCenter dataEdit, BusyIndicatorHandle busyIndicator, boolean faceDetect) {
        if (Stylist.getInstance().canApply()) {
            if (isValidLook(dataEdit)) {
                return applyLookById(lookIdOf(dataEdit), faceDetect);
            } else {
                return VenusHelper.getInstance().applyDefault(busyIndicator, faceDetect);
            }
        } else {
            return io.reactivex.Single.just(false);
        }
    }

    /**
     * The request carries a new DataEditCenter holding only the look id and shows a busy indicator
     * with the PROCESSING text while it runs.
     */
    private static io.reactivex.Single<Boolean> applyLookById(int lookId, boolean faceDetect) {
        final BeautifierTaskInfo info = BeautifierTaskInfo.builder().applyDefault().build();
        final DataEditCenter dataEdit = new DataEditCenter();
        dataEdit.setLookId(lookId);
        final Stylist.StylistRequest request = new Stylist.StylistRequest.Builder(dataEdit, info)
                .setShowBusyIndicator(true)
                .setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .build();
        // Single.fromFuture blocks until the future completes, so subscribeOn(io) keeps that wait
        // and the following Venus task off the subscribing thread.
        return io.reactivex.Single.fromFuture(Stylist.getInstance().applyRequestWithProgress(request)).flatMap((io.reactivex.functions.Function<BeautifierTaskInfo, io.reactivex.SingleSource<? extends BeautifierTaskInfo>>) result -> runVenusTask(faceDetect, result))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).map(result -> onVenusTaskDone((BeautifierTaskInfo) result));
    }

    private static io.reactivex.SingleSource runVenusTask(boolean faceDetect, BeautifierTaskInfo info) throws Exception {
        return VenusHelper.getInstance().runTask(info, faceDetect);
    }

    /**
     * Reaching this point means both the Stylist request and the Venus task completed, so the
     * result is always true; failures arrive as errors instead.
     */
    private static Boolean onVenusTaskDone(BeautifierTaskInfo info) throws Exception {
        return true;
    }

    /**
     * A look is valid when the edit is non-null and its id parses to a number above -1000; "12" is
     * valid, while "abc" maps to -1000 and is not.
     */
    private static boolean isValidLook(DataEditCenter dataEditCenter) {
        return dataEditCenter != null && lookIdOf(dataEditCenter) > -1000;
    }

    /** The stylist look id that setLookId(int) stored; -1000 (invalid) when the look is no number. */
    private static int lookIdOf(DataEditCenter dataEdit) {
        try {
            // Integer.parseInt throws NumberFormatException for null as well as non-numeric text,
            // so a missing id also yields -1000.
            return Integer.parseInt(dataEdit.getLookId());
        } catch (NumberFormatException e) {
            return -1000;
        }
    }
}

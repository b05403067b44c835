package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar;

import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug.DebugTrace;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug.DebugTrace.TraceSection;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.LookApplyHelper;

/**
 * Callback run when a look's task succeeds; it keeps the edit center and look id it was created
 * with.
 */
class MakeupLooksBottomToolbar$9 extends MakeupLooksBottomToolbar.TaskInfoCallback {
    final MakeupLooksBottomToolbar toolbar;
    final DataEditCenter val$dataEditCenter;
    final String val$lookId;

    MakeupLooksBottomToolbar$9(MakeupLooksBottomToolbar toolbar, DataEditCenter dataEditCenter, String lookId) {
        // The superclass is an inner class of the toolbar, so it needs the enclosing instance.
        toolbar.super();
        this.toolbar = toolbar;
        val$dataEditCenter = dataEditCenter;
        val$lookId = lookId;
    }

    @Override
    public void onSuccess(Object o) {
        // Any result that is not a BeautifierTaskInfo fails here with a ClassCastException.
        applyLook4((BeautifierTaskInfo) o);
    }

    @Override
    public void applyLook4(BeautifierTaskInfo info) {
        TraceSection trace = DebugTrace.begin("MakeupLooksBottomToolbar",
                "applyLook(style)::onSuccess");
        // This only starts loading the look's data, so the name update happens separately from the
        // steps that follow.
        loadLookData();
        LookApplyHelper.applyVenusValues(val$dataEditCenter);
        Stylist.getInstance().update();
        // The new edit center is installed in the status manager and the toolbar before the base
        // handling runs below.
        StatusManager.getInstance().setDataEditCenter(val$dataEditCenter);
        this.toolbar.dataEditCenter = val$dataEditCenter;
        super.applyLook4(info);
        trace.close();
    }

    // Loads the look's primitive data on the main thread and hands its name to the toolbar.
    private void loadLookData() {
        MakeupLooksBottomToolbar$9 callback = this;
        MakeupLooksBottomToolbar.access$3600(this.toolbar,
                PanelDataCenter.getLookAsync(val$lookId).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((io.reactivex.functions.Consumer<YMKPrimitiveData.PrimitiveKind>) kind -> callback.onLookDataLoaded(kind), com.pf.common.rx.RxSchedulers.ERROR_CONSUMER));
    }

    private void onLookDataLoaded(YMKPrimitiveData.PrimitiveKind kind) throws Exception {
        // A null kind leaves the toolbar's look name unchanged.
        if (kind == null) {
            return;
        }
        MakeupLooksBottomToolbar$9 callback = this;
        Globals.post(() -> callback.onLookDataReady(kind));
    }

    private void onLookDataReady(YMKPrimitiveData.PrimitiveKind kind) {
        MakeupLooksBottomToolbar.access$3700(this.toolbar, PanelDataCenter.getLookName(kind));
    }
}

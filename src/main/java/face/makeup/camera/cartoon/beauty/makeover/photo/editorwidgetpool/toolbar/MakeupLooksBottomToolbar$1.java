package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar;

import android.text.TextUtils;
import android.view.View;

import com.cyberlink.youcammakeup.jniproxy.VenusValues;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.FileDownloadCallback;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.ActivityUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKApplyBaseEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EditorFacade;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SeekBarUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.LookApplyHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.VenusHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;

/**
 * Seek bar for the look's intensity. Each move by the user re-renders the current look at the new
 * level.
 */
class MakeupLooksBottomToolbar$1 extends SeekBarUnit.LooksSeekBarUnit {
    final MakeupLooksBottomToolbar toolbar;

    MakeupLooksBottomToolbar$1(MakeupLooksBottomToolbar toolbar, View seekBarLayout) {
        super(seekBarLayout);
        this.toolbar = toolbar;
    }


    @Override
    protected void onValueChanged(final int value, boolean fromUser, boolean touchEnd) {
        // Only changes made by the user start a render, so setting the bar from code never
        // re-renders the look.
        if (fromUser) {
            YMKApplyBaseEvent.recordUserApply();
            // While the finger is still down (touchEnd false), the render runs in wait mode. The
            // render on release runs without it.
            dispatchProgress(value, !touchEnd);
        }
    }

    @Override
    protected boolean isBusy() {
        return toolbar.canAdjustSeekBar();
    }

    private void dispatchProgress(final int targetLevel, final boolean waitMode) {
        MakeupLooksBottomToolbar.access$4000(toolbar, true);
        // Use applied look first
        final String lookId = toolbar.appliedCenter.getLookId();
        final ListenableFuture<DataEditCenter> future;
        // Which look to load, in this order: the applied look is reloaded if it differs from the
        // loaded one. Otherwise the pending look is loaded when nothing is loaded yet. Otherwise
        // loadedCenter is reused with no load.
        if (!TextUtils.isEmpty(lookId) && !lookId.equals(toolbar.loadedCenter.getLookId())) {
            future = LookApplyHelper.prepareOriginalLook(lookId);
        } else if ((!TextUtils.isEmpty(toolbar.pendingLookId)
                && TextUtils.isEmpty(toolbar.loadedCenter.getLookId()))
                ) {
            future = LookApplyHelper.prepareOriginalLook(toolbar.pendingLookId);
        } else {
            future = Futures.immediateFuture(toolbar.loadedCenter);
        }
        // The load callback and the later render are both wrapped with this ref, which is built
        // from the toolbar and its activity.
        final ActivityUtils.Ref h2 = ActivityGuard.guard(ActivityGuard.guard(toolbar), ActivityGuard.guard(toolbar.getActivity()));
        FutureHelper.addCallback(future, ActivityGuard.guard(h2, new FileDownloadCallback<DataEditCenter>() {
            @Override
            public void onSuccess(DataEditCenter value) {
                onLookLoaded(value);
            }

            @Override
            public void onFailure(Throwable t) {
                // A failed look load is not rendered, so the intensity change marked above is
                // cleared.
                MakeupLooksBottomToolbar.access$4000(toolbar, false);
            }

            private void onLookLoaded(DataEditCenter loadedCenter) {
                // The loaded center is stored even if it is then dropped below, so the next change
                // can reuse it without loading again.
                toolbar.loadedCenter = loadedCenter;
                final DataEditCenter center = toolbar.loadedCenter;
                // The user may have picked another look while this one loaded. A result whose id
                // does not match the adapter's current look (ignoring case) is dropped without a
                // render.
                if (center.getLookId() == null
                        || toolbar.getLooksAdapter().getCurrentLook() == null
                        || !center.getLookId().equalsIgnoreCase(toolbar.getLooksAdapter().getCurrentLook().getId())) {
                    return;
                }
                final VenusValues values = VenusHelper.toVenusValues(center);
                // The look's values are recomputed for targetLevel, and the level is stored on the
                // new center as well.
                final DataEditCenter newCenter = VenusHelper.withVenusValues(center,
                        VenusHelper.getInstance().computeValues(values, targetLevel));
                newCenter.setLevel(targetLevel);

                // Both variants skip detection. Only wait mode adds keepOriginal.
                final BeautifierTaskInfo taskInfo = waitMode ? BeautifierTaskInfo.newBuilder().keepOriginal().skipDetection().build() : BeautifierTaskInfo.newBuilder().skipDetection().build();
                final Stylist.StylistRequest request = new Stylist.StylistRequest.Builder(newCenter, taskInfo).build();
                toolbar.getExecutor().execute(ActivityGuard.guard(h2, new Runnable() {
                    @Override
                    public void run() {
                        MakeupLooksBottomToolbar.access$4600(toolbar, true);
                        FutureHelper.addCallback(
                                Stylist.getInstance().execute(request),
                                toolbar.new TaskInfoCallback() {
                                    @Override
                                    public void onSuccess(BeautifierTaskInfo taskInfo) {
                                        onTaskInfoReady(taskInfo);
                                    }

                                    @Override
                                    public void onTaskInfoReady(BeautifierTaskInfo taskInfo) {
                                        // appliedCenter and the status manager are updated only
                                        // when the render reports its task info. The look source
                                        // is replaced only when the new center has one.
                                        toolbar.appliedCenter = newCenter;
                                        if (toolbar.appliedCenter.getLookSource() != null) {
                                            toolbar.getPanelHost().setLookSource(toolbar.appliedCenter.getLookSource());
                                        }
                                        EditorFacade.statusManager.applyCenter(toolbar.appliedCenter);
                                        super.onTaskInfoReady(taskInfo);
                                    }
                                });
                    }
                }));
            }

        }));

    }
}

/*
 * Base class for editing panels that turn a single effect on or off with a switch.
 * onActivityCreated builds the switch controller, sets the manual button's visibility, registers a
 * fine-tune listener, and then syncs the switch from session data. setupColorPickerStub has to run
 * first, because restoreState and clearState reach switchView through setSwitchActivated. Flipping
 * the switch records a user apply, stores the flag through storeValue and requests a styled render
 * with the subclass's category and task info. Image state changes resync the switch, and
 * onDestroyView removes the listener.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.toggle;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.util.concurrent.ListenableFuture;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKApplyBaseEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.ImageStateChangedEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.SessionState;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SwitchButtonController;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.EditingSessionPanel;

import w.dialogs.BusyIndicatorDialog;

abstract class TogglePanelBase extends EditingSessionPanel {
    private ImageStatusHandler statusHandler;
    private SwitchButtonController switchView;
    private boolean switchOn;

    /**
     * On a SKU retry the panel calls resetPanZoomViewer, which in the subclasses sends the
     * feature's page-view event.
     */
    private final SkuPanel.SkuEventListener skuCallback = new SkuPanel.SkuEventLogger() {
        @Override
        public void onRetry() {
            TogglePanelBase.this.resetPanZoomViewer();
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_beautify_switch, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // statusHandler is created inside setupColorPickerStub, so this call must come before
        // registerStatusHandler adds it to StatusManager.
        setupColorPickerStub();
        registerStatusHandler();

        // When there is no stored value, clearState writes false, so the session holds an explicit
        // off state from then on.
        if (hasValue(getSessionData())) {
            restoreState(getSessionData());
        }
        else {
            clearState(getSessionData());
        }
    }

    @Override
    public void onImageStateChanged(final ImageStateChangedEvent event) {
        super.onImageStateChanged(event);

        final SessionState sessionState = event.getSessionState();

        // Events that report no change leave the switch as it is.
        if (!event.isChanged()) {
            return;
        }

        // The decision uses the event's DataEdit, but both branches then restore or clear using
        // the panel's own session data.
        if (!hasValue(sessionState.getDataEdit())) {
            clearState(getSessionData());
            return;
        }

        restoreState(getSessionData());
    }

    protected void setSwitchActivated(final boolean switchActivated) {
        switchView.setSwitchActivated(switchActivated);
    }


    private void setupColorPickerStub() {
        statusHandler = new ImageStatusHandler();

        findView(R.id.editingManualButton).setVisibility(createTemplate());

        // Order matters here: the apply is recorded, storeValue writes the new flag, and only then
        // does setupToolbarState build its DataEditCenter from session data, so the render request
        // reflects the new switch position.
        switchView = new SwitchButtonController(findView(R.id.unit_switch_button_container)) {
            @Override
            public void onSwitchChanged(final boolean flag) {
                updateSessionSaveFlags();
                switchOn = flag;
                storeValue(TogglePanelBase.this.getSessionData(), switchOn);
                setupToolbarState();
            }
        };
    }

    private void setupToolbarState() {
        // The request shows a busy indicator with the processing text and takes its task info and
        // category from the subclass.
        applyStyle(new Stylist.StylistRequest.Builder(new DataEditCenter(getSessionData()), updateCompareButton())
                .setShowBusyIndicator(true)
                .setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .setCategory(setupEditButtons())
                .build());
    }

    @NonNull
    @Override
    public ListenableFuture<BeautifierTaskInfo> getTaskFuture() {
        // The dirty flag is cleared before the base class returns the task future.
        getSessionData().setDirty(false);
        return super.getTaskFuture();
    }

    @Override
    public void onDestroyView() {
        // The fine-tune listener is removed before the base view teardown.
        canShowToolbar();
        super.onDestroyView();
    }

    private void registerStatusHandler() {
        StatusManager.getInstance().addFineTuneListener(statusHandler);
    }

    private void canShowToolbar() {
        StatusManager.getInstance().removeFineTuneListener(statusHandler);
    }

    private void setLoading(final boolean loading) {
        switchView.setSwitchClickable(loading);
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelState() {
        return skuCallback;
    }

    /**
     * Records a user apply event through YMKApplyBaseEvent; it is called on every switch change.
     */
    private static void updateSessionSaveFlags(){
        YMKApplyBaseEvent.recordUserApply();
    }

    /**
     * Receives StatusManager fine-tune callbacks and passes !finished to setLoading, which sets
     * whether the switch is clickable.
     */
    private class ImageStatusHandler implements StatusManager.FineTuneListener {
        @Override
        public void onFineTune(final boolean finished) {
            setLoading(!finished);
        }
    }

    // Visibility of the manual editing button.
    abstract int createTemplate();

    /**
     * Called on SKU retry.
     */
    abstract void resetPanZoomViewer();

    /**
     * Stylist category attached to each render request.
     */
    abstract Stylist.StylistCategory setupEditButtons();

    /**
     * Task info passed to the StylistRequest builder for each switch change.
     */
    abstract BeautifierTaskInfo updateCompareButton();

    /**
     * Called only after hasValue returned true for the data.
     */
    abstract void restoreState(DataEditCenter sessionData);

    abstract void storeValue(DataEditCenter sessionData, boolean switchOn);

    abstract void clearState(DataEditCenter sessionData);

    /**
     * Must accept null, because the base class passes the event's DataEdit directly; returning
     * false makes the base class call clearState.
     */
    abstract boolean hasValue(DataEditCenter sessionData);
}

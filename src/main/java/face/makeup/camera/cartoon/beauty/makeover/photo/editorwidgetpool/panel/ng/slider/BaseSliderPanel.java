/*
 * Shared base for single-slider beauty panels: it inflates the slider layout and wires a seek bar
 * whose user changes are written into the session's edit data and rendered again through the
 * stylist. It also moves the bar when the image state is refreshed from outside. Subclasses supply
 * how their one intensity is read and written, the stylist category and the feature-view logging.
 * On activity creation the views are set up, the fine-tune listener is registered and one full
 * render runs; the listener is removed when the view is destroyed.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.slider;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.util.concurrent.ListenableFuture;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKApplyBaseEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.panzoomviewer.ImageViewer;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.ImageStateChangedEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.SessionState;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EditorFacade;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SeekBarUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.WorkUnits;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.EditingSessionPanel;

import w.dialogs.BusyIndicatorDialog;

public abstract class BaseSliderPanel extends EditingSessionPanel {

    protected SeekBarUnit seekBarUnit;
    protected ImageViewer imageViewer;
    private StatusListener statusListener;

    @Override
    public ListenableFuture<BeautifierTaskInfo> getTaskFuture() {
        // Marks the session data as not temporary before the task is taken.
        getSessionData().setTemporary(false);
        return super.getTaskFuture();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_beautifier_slider, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupViews();
        registerStatusListener();

        applyBeautifier(false, false);
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);

        SessionState sessionState = event.getSessionState();

        if (!event.shouldRefresh()) {
            return;
        }

        // The value is read from the event's session state, not from the current session data, and
        // is then copied into the current data so both agree; the float is truncated, so 42.9
        // becomes 42.
        final int value = (int) readValue(sessionState.getDataEdit());

        updateSeekBarProgress(value);

        applyValue(getSessionData(), value);
    }

    private void setupViews() {
        // The listener object must exist before registerStatusListener runs in onActivityCreated.
        statusListener = new StatusListener();
        setupSeekBar();
        imageViewer = getImageViewer();
    }

    protected void updateSeekBarProgress(int progress) {
        seekBarUnit.setProgress(progress);
    }

    protected void setupSeekBar() {

        seekBarUnit = new SeekBarUnit.PrimarySeekBarUnit(getView()) {
            @Override
            protected void onValueChanged(int value, boolean fromUser, boolean finished) {
                // Only user moves made while ready write the value and render; the fromUser check
                // skips programmatic setProgress calls, so setting the bar below does not start a
                // render.
                if (fromUser && BaseSliderPanel.this.isReady()) {
                    logApplyEvent();
                    applyValue(getSessionData(), value);
                    // While the drag is unfinished a pending render is requested; the final
                    // release renders without it.
                    applyBeautifier(false, !finished);
                }
            }
        };

        seekBarUnit.addFlag(WorkUnits.forEditView(BaseSliderPanel.this)
                .setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .build());

        // Reads the stored value, shows it, and writes the truncated int back, so the data holds
        // what readValue produced; for example, EyeBagPanel turns a stored -1 into 0.
        final float value = readValue(getSessionData());

        seekBarUnit.setProgress((int) value);

        applyValue(getSessionData(), (int) value);
    }

    /**
     * pending adds keep-original and sharpen to the skip-detection task used during drags; preview
     * goes straight into the request. Each call builds a new DataEditCenter over the session data
     * and uses this panel's category.
     */
    final void applyBeautifier(boolean preview, boolean pending) {
        final BeautifierTaskInfo taskInfo;
        if (pending) {
            taskInfo = BeautifierTaskInfo.newBuilder().withKeepOriginal().withSkipDetection().withSharpen().build();
        } else {
            taskInfo = BeautifierTaskInfo.newBuilder().withSkipDetection().build();
        }
        Stylist.StylistRequest request =
                new Stylist.StylistRequest.Builder(new DataEditCenter(getSessionData()), taskInfo)
                        .setPreview(preview)
                        .setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                        .setCategory(getCategory())
                        .build();
        applyStyle(request);
    }


    @Override
    public void onDestroyView() {
        // Removes the same listener instance that onActivityCreated registered.
        unregisterStatusListener();
        super.onDestroyView();
    }

    private void registerStatusListener() {
        StatusManager.getInstance().addFineTuneListener(statusListener);
    }

    private void unregisterStatusListener() {
        StatusManager.getInstance().removeFineTuneListener(statusListener);
    }

    /**
     * Subclasses return 0 for a null edit center or an out-of-range intensity; applyValue writes
     * the int into the given edit center.
     */
    abstract float readValue(DataEditCenter dataEditCenter);

    abstract void applyValue(DataEditCenter dataEditCenter, int value);

    /**
     * A user's slider change is applied only while the current image state exists and no save is
     * running.
     */
    boolean isReady() {
        return EditorFacade.isImageStateReady();
    }

    /**
     * Logging listener whose retry callback logs the subclass feature view again.
     */
    private final SkuPanel.SkuEventListener skuEventListener = new SkuPanel.SkuEventLogger() {
        @Override
        public void onRetry() {
            logFeatureView();
        }
    };

    @Override
    public SkuPanel.SkuEventListener getSkuPanelState() {
        return skuEventListener;
    }


    static void logApplyEvent() {
        YMKApplyBaseEvent.recordUserApply();
    }

    abstract Stylist.StylistCategory getCategory();
    abstract void logFeatureView();

    // Disables the slider while fine-tuning is active.
    private class StatusListener implements StatusManager.FineTuneListener {
        @Override
        public void onFineTune(boolean fineTune) {
            seekBarUnit.setEnabled(!fineTune);
        }
    }
}

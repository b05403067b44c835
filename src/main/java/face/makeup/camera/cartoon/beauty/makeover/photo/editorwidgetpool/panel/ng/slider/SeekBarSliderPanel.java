/*
 * Slider panel variant for two-way features: the bar runs from 0 to 200 with bidirectional
 * coloring, and ProgressMapper converts between bar positions and stored values in both
 * directions. Each user change stores the mapped value, runs the subclass's task single, and
 * renders when that single ends, whether it succeeded or failed.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.slider;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SeekBarUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.WorkUnits;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ColorHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ProgressMapper;

import io.reactivex.Single;

import com.pf.common.rx.RxSchedulers;

import w.dialogs.BusyIndicatorDialog;

public abstract class SeekBarSliderPanel extends BaseSliderPanel {

    @Override
    protected void setupSeekBar() {

        seekBarUnit = new SeekBarUnit.PrimarySeekBarUnit(getView()) {
            @Override
            protected void onValueChanged(final int value, boolean fromUser, final boolean finished) {

                if (fromUser && SeekBarSliderPanel.this.isReady()) {
                    logApplyEvent();
                    // The bar position is mapped before it is stored, whereas the base class
                    // stores the position itself.
                    applyValue(getSessionData(), ProgressMapper.toValue(value));
                    // addDisposable ties the subscription to the panel; the result is ignored and
                    // errors go to the shared error consumer. doFinally runs applyBeautifier after
                    // success, error or disposal, with pending true while the drag is unfinished.
                    addDisposable(
                            createTaskSingle()
                                    .doFinally(new io.reactivex.functions.Action() {
                                        @Override
                                        public void run() throws Exception {
                                            applyBeautifier(false, !finished);
                                        }
                                    })
                                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                    .subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), RxSchedulers.ERROR_CONSUMER));
                }
            }

            @Override
            protected void updateProgressText(int current) {
                // Shows the mapped value instead of the raw position from 0 to 200.
                super.updateProgressText(ProgressMapper.toValue(current));
            }
        };

        seekBarUnit.addFlag(WorkUnits.forEditView(SeekBarSliderPanel.this)
                .setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .build());

        final float value = readValue(getSessionData());

        seekBarUnit.setupBidirectional(ColorHelper.getColorCompat(R.color.seek_bar_progress_bg_feature_room));

        seekBarUnit.setMax(200);

        // The seek bar position is mapped to and from the stored value by ProgressMapper.
        seekBarUnit.setProgress(ProgressMapper.toProgress((int) value));

        // Stores the value unmapped because it was read from the data, not from the bar.
        applyValue(getSessionData(), (int) value);
    }

    @Override
    protected void updateSeekBarProgress(int progress) {
        // onImageStateChanged passes a stored value, so it is mapped to a bar position before it
        // is shown.
        seekBarUnit.setProgress(ProgressMapper.toProgress(progress));
    }

    /**
     * Work run before the render on each user change; the render starts once this single ends.
     */
    protected abstract Single<BeautifierTaskInfo> createTaskSingle();
}

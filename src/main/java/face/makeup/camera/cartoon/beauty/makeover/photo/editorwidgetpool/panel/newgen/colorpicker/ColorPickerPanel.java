/*
 * Base callback of empty hooks for a panel. Showing or hiding the picker calls onPanelOpen or
 * onPanelClose, prepare wraps onApply, and applyColors passes the list on typed as Color. Each
 * colour change calls onRetry, reset calls onCancel then onClearSelection, and a finished upload
 * calls onSubmit. Camera, photo and compare events do nothing, and pattern, shimmer, 3D brow and
 * SKU-set requests complete at once.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker;

import android.view.View;

import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;

import java.util.List;

/**
 * The colour picker callback of the live eye shadow panel.
 */
public final class ColorPickerPanel {
    /**
     * Private constructor: the outer class only groups the nested callback.
     */
    private ColorPickerPanel() {
    }

    /**
     * Gets the colour picker's events; override the ones the panel handles.
     */
    public abstract static class ColorPickerCallback implements MascaraController {
        @Override
        public void setPickerVisibility(int visibility) {
            // VISIBLE alone counts as open; INVISIBLE and GONE both count as closed.
            if (visibility == View.VISIBLE) {
                this.onPanelOpen();
            } else {
                this.onPanelClose();
            }
        }

        @Override
        public CompletableSource prepare() {
            // onApply runs when prepare is called; the wrapper only relays its completion or
            // error.
            return Completable.concatArray(this.onApply());
        }

        @Override
        @SuppressWarnings("unchecked")
        public void applyColors(List<YMKPrimitiveData.ColorEntry> colors) {
            // The cast copies and checks nothing, so the elements are expected to be Color
            // instances; a wrong element fails only when read as Color.
            this.onColorsChanged((List<YMKPrimitiveData.Color>) (List<?>) colors);
        }

        @Override
        public void onColorChanged() {
            this.onRetry();
        }

        @Override
        public void openCamera() {
        }

        @Override
        public void openPhoto() {
        }

        @Override
        public void startCompare() {
        }

        @Override
        public void stopCompare() {
        }

        @Override
        public void reset() {
            // The order is fixed: onCancel always runs before onClearSelection.
            this.onCancel();
            this.onClearSelection();
        }

        @Override
        public void onUploadFinished() {
            this.onSubmit();
        }

        @Override
        public Completable applyPattern(ColorPickerAdjuster.Pattern2 pattern) {
            return Completable.complete();
        }

        @Override
        public Completable applyShimmerValues(int opacity, int bright, int r, int g, int b, int alpha, int shimmerNum) {
            return Completable.complete();
        }

        @Override
        public Completable apply3dBrowValues(int arch, int thickness, int definition, int headLocation, int tailLocation) {
            return Completable.complete();
        }

        @Override
        public Completable uploadSkuSet() {
            return Completable.complete();
        }

        public void onPanelOpen() {
        }

        public void onPanelClose() {
        }

        public void onRetry() {
        }

        public void onCancel() {
        }

        public void onClearSelection() {
        }

        public void onSubmit() {
        }

        public Completable onApply() {
            return Completable.complete();
        }

        public void onColorsChanged(List<YMKPrimitiveData.Color> colors) {
        }
    }
}

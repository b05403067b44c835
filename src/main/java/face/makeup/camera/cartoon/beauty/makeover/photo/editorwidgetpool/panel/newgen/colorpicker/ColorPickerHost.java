/*
 * Maps the colour picker's events onto empty hooks that a panel subclass overrides. Hiding the
 * picker calls resetAdapter, and prepare wraps the Completable from onApply. Camera and compare
 * events go to their hooks, reset calls onReset and a finished upload calls persistSelection.
 * Single colour changes and photo requests are ignored, and pattern, shimmer, 3D brow and SKU-set
 * requests complete at once without work.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker;

import android.view.View;

import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;

import java.util.List;

/**
 * The colour picker callback of the foundation panel.
 */
public final class ColorPickerHost {
    /**
     * Private constructor: the outer class only groups the nested callback.
     */
    private ColorPickerHost() {
    }

    /**
     * Gets the colour picker's events; override the ones the panel handles.
     */
    public abstract static class ColorPickerCallback implements MascaraController {
        @Override
        public void setPickerVisibility(int visibility) {
            // Showing the picker has no effect here; any other visibility, INVISIBLE or GONE
            // alike, resets the adapter.
            if (visibility != View.VISIBLE) {
                this.resetAdapter();
            }
        }

        @Override
        public CompletableSource prepare() {
            // onApply is called as soon as prepare runs; the returned source only relays that
            // Completable's completion or error to the subscriber.
            return Completable.concatArray(this.onApply());
        }

        @Override
        public void applyColors(List<YMKPrimitiveData.ColorEntry> colors) {
            this.onColorsChanged(colors);
        }

        /**
         * Single colour ticks are ignored here; only applyColors passes colours on to the panel.
         */
        @Override
        public void onColorChanged() {
        }

        @Override
        public void openCamera() {
            this.onOpenCamera();
        }

        @Override
        public void openPhoto() {
        }

        @Override
        public void startCompare() {
            this.onCompareStart();
        }

        @Override
        public void stopCompare() {
            this.onCompareEnd();
        }

        @Override
        public void reset() {
            this.onReset();
        }

        @Override
        public void onUploadFinished() {
            this.persistSelection();
        }

        @Override
        public Completable applyPattern(ColorPickerAdjuster.Pattern2 pattern) {
            // Completes immediately so callers can chain it like any other step.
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

        public void resetAdapter() {
        }

        public void onOpenCamera() {
        }

        public void onCompareStart() {
        }

        public void onCompareEnd() {
        }

        public void onReset() {
        }

        public void persistSelection() {
        }

        public Completable onApply() {
            return Completable.complete();
        }

        public void onColorsChanged(List<YMKPrimitiveData.ColorEntry> colors) {
        }
    }
}

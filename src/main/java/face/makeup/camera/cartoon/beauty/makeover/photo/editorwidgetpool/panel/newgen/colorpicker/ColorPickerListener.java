/*
 * Gives a base that declares applyColors abstract, so each subclass applies the picked colours
 * itself; the other events go to optional empty hooks. prepare wraps the Completable from
 * buildColorChangeCompletable, reset calls onCancel then onReset, and a finished upload calls
 * onSave. Compare, photo and colour-change events do nothing, and pattern, shimmer, 3D brow and
 * SKU-set requests complete at once.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker;

import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;

import java.util.List;

/**
 * The colour picker callback of the eye shadow panel, which applies the colours itself.
 */
public final class ColorPickerListener {
    /**
     * Private constructor: only the nested Adapter is meant to be used.
     */
    private ColorPickerListener() {
    }

    /**
     * Gets the colour picker's events; override the ones the panel handles.
     */
    public abstract static class Adapter implements MascaraController {
        @Override
        public void setPickerVisibility(int visibility) {
            // The eye shadow panel does not follow the picker's visibility.
        }

        @Override
        public CompletableSource prepare() {
            // buildColorChangeCompletable is called when prepare runs, not on subscription;
            // subscribers get that Completable's outcome.
            return Completable.concatArray(this.buildColorChangeCompletable());
        }

        @Override
        public void onColorChanged() {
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
            // The order is fixed: onCancel always runs before onReset, so an onReset override sees
            // the state left after cancelling.
            this.onCancel();
            this.onReset();
        }

        @Override
        public void onUploadFinished() {
            this.onSave();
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

        public void onCancel() {
        }

        public void onReset() {
        }

        public void onSave() {
        }

        public Completable buildColorChangeCompletable() {
            return Completable.complete();
        }

        /**
         * Abstract, so every concrete subclass has to supply its own colour handling.
         */
        public abstract void applyColors(List<YMKPrimitiveData.ColorEntry> colors);


        /**
         * The selected swatch changed.
         */
        public void onSelectedIndexChanged(int index) {
        }


        public void openCamera() {
        }

    }
}

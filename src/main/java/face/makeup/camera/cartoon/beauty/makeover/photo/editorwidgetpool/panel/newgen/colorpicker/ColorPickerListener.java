package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker;

import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.a_2;
import io.reactivex.e_2;

import java.util.List;

/**
 * The colour picker callback of the eye shadow panel, which applies the colours itself.
 */
public final class ColorPickerListener {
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
        public e_2 prepare() {
            return a_2.of(Completable.concatArray(this.buildColorChangeCompletable()));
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
            this.onCancel();
            this.onReset();
        }

        @Override
        public void onUploadFinished() {
            this.onSave();
        }

        @Override
        public a_2 applyPattern(ColorPickerAdjuster.Pattern2 pattern) {
            return a_2.of(Completable.complete());
        }

        @Override
        public a_2 applyShimmerValues(int opacity, int bright, int r, int g, int b, int alpha, int shimmerNum) {
            return a_2.of(Completable.complete());
        }

        @Override
        public a_2 apply3dBrowValues(int arch, int thickness, int definition, int headLocation, int tailLocation) {
            return a_2.of(Completable.complete());
        }

        @Override
        public a_2 uploadSkuSet() {
            return a_2.of(Completable.complete());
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

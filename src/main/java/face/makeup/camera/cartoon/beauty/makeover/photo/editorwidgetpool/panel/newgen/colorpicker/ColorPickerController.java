/*
 * Turns the colour picker's events into a few empty hooks that a subclass overrides. Showing or
 * hiding the picker calls onShow or onHide, and prepare wraps the Completable from saveColors. A
 * colour change runs applyAll, reset runs onCancel, and a finished upload runs persist. Photo and
 * compare events do nothing, and pattern, shimmer, 3D brow and SKU-set requests complete at once
 * with no work.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker;

import android.view.View;

import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;

import java.util.List;

/**
 * The colour picker callback of the eyeliner panel.
 */
public final class ColorPickerController {
    /**
     * The private constructor keeps the outer class from being created; only the nested callback
     * is used.
     */
    private ColorPickerController() {
    }

    /**
     * Gets the colour picker's events; override the ones the panel handles.
     */
    public abstract static class ColorPickerCallback implements MascaraController {
        @Override
        public void setPickerVisibility(int visibility) {
            // Only View.VISIBLE counts as shown; INVISIBLE and GONE both reach onHide.
            if (visibility == View.VISIBLE) {
                this.onShow();
            } else {
                this.onHide();
            }
        }

        @Override
        public CompletableSource prepare() {
            // saveColors is called as soon as prepare runs, not when the result is subscribed;
            // concatArray over the one source just relays that Completable's completion or error.
            return Completable.concatArray(this.saveColors());
        }

        @Override
        public void applyColors(List<YMKPrimitiveData.ColorEntry> colors) {
            this.onColorsChanged(colors);
        }

        @Override
        public void onColorChanged() {
            // Each single colour change reapplies everything through applyAll rather than passing
            // the changed colour on.
            this.applyAll();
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
        }

        @Override
        public void onUploadFinished() {
            this.persist();
        }

        @Override
        public Completable applyPattern(ColorPickerAdjuster.Pattern2 pattern) {
            // An already completed Completable lets a caller chain this step as usual even though
            // this panel does nothing with patterns.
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

        public void onShow() {
        }

        public void onHide() {
        }

        public void applyAll() {
        }

        public void onCancel() {
        }

        public void persist() {
        }

        public Completable saveColors() {
            return Completable.complete();
        }

        public void onColorsChanged(List<YMKPrimitiveData.ColorEntry> colors) {
        }
    }
}

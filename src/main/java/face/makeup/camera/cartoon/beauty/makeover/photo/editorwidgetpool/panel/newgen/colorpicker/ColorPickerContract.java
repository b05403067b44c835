/*
 * Adapts the colour picker's controller interface to a wide set of hook methods, each a no-op or
 * an already-complete Completable by default. Each controller call fans out to a fixed sequence of
 * hooks: visibility to an open or a close group, prepare to five Completable hooks run one after
 * another, reset to six hooks, and the colour, camera, photo, compare, shimmer and brow calls to
 * their own. A panel overrides only the hooks it needs; the order in which they fire is set here,
 * and no state is kept between calls.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker;

import android.view.View;

import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;

import java.util.List;

/**
 * The colour picker callback of the photo editor's and live camera's colour panels.
 */
public final class ColorPickerContract {
    private ColorPickerContract() {
    }

    /**
     * Gets the colour picker's events; override the ones the panel handles.
     */
    public abstract static class ColorPickerCallback implements MascaraController {
        @Override
        public void setPickerVisibility(int visibility) {
            // Any value other than VISIBLE, INVISIBLE or GONE alike, takes the close path. On
            // open, onPause runs last, after the preview has started; on close, onResume runs
            // last, after the palette refresh hooks.
            if (visibility == View.VISIBLE) {
                this.onPickerOpened();
                this.onPickerShown();
                this.onEditStart();
                this.onStartEditing();
                this.onPreviewStart();
                this.onPause();
            } else {
                this.onPickerClosed();
                this.onClose();
                this.onDismiss();
                this.onPreviewEnd();
                this.onRestorePreview();
                this.onRefresh();
                this.onRefreshPalette();
                this.onPaletteRefresh();
                this.onResume();
            }
        }

        @Override
        public CompletableSource prepare() {
            // concatArray subscribes to each Completable only after the one before it completes,
            // in this order; an error from one ends preparation, and the ones after it are never
            // subscribed.
            return Completable.concatArray(this.onApply(), this.onApplyColor(), this.onColorSaved(), this.onOpen(), this.prepareApply());
        }

        @Override
        public void applyColors(List<YMKPrimitiveData.ColorEntry> colors) {
            // Both hooks get the same list, in this order.
            this.onColorsChanged(colors);
            this.onColorChanged(colors);
        }

        @Override
        public void onColorChanged() {
            // onInvalidate runs before onPreviewPickedColors.
            this.onInvalidate();
            this.onPreviewPickedColors();
        }

        @Override
        public void openCamera() {
            // Opening the camera fires all three hooks in turn.
            this.onOpenCamera();
            this.onLaunchCamera();
            this.onTryOnCamera();
        }

        @Override
        public void openPhoto() {
            this.onOpenEditor();
            this.onEditClicked();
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
            // Six hooks run in a fixed order, ending with onCancel and then onCleared.
            this.onReset();
            this.onRevert();
            this.onResetColors();
            this.onRestoreDefault();
            this.onCancel();
            this.onCleared();
        }

        @Override
        public void onUploadFinished() {
            // A finished upload maps to onSave alone.
            this.onSave();
        }

        @Override
        public Completable applyPattern(ColorPickerAdjuster.Pattern2 pattern) {
            // Pattern requests reach no hook and complete at once.
            return Completable.complete();
        }

        @Override
        public Completable applyShimmerValues(int opacity, int bright, int r, int g, int b, int alpha, int shimmerNum) {
            // Wrapping one source in concatArray leaves its result as it is: this completes or
            // fails with the hook's Completable.
            return Completable.concatArray(this.onEffectsChanged(opacity, bright, r, g, b, alpha, shimmerNum));
        }

        @Override
        public Completable apply3dBrowValues(int arch, int thickness, int definition, int headLocation, int tailLocation) {
            // The five shape values go to onShapeChanged unchanged.
            return Completable.concatArray(this.onShapeChanged(arch, thickness, definition, headLocation, tailLocation));
        }

        @Override
        public Completable uploadSkuSet() {
            // SKU-set uploads complete at once without any hook.
            return Completable.complete();
        }

        public void onPickerOpened() {
        }

        /** The picker opened: the panel previews the picked colours (the live camera panels). */
        public void onPause() {
        }

        /** The picker closed: the panel puts its own colours back. */
        public void onResume() {
        }

        public void onCleared() {
        }

        public void onEditClicked() {
        }

        /**
         * Runs last in prepare, after onOpen has completed.
         */
        public Completable prepareApply() {
            return Completable.complete();
        }

        public void onPickerShown() {
        }

        public void onEditStart() {
        }

        public void onStartEditing() {
        }

        public void onPreviewStart() {
        }

        public void onPickerClosed() {
        }

        public void onClose() {
        }

        public void onDismiss() {
        }

        public void onPreviewEnd() {
        }

        public void onRestorePreview() {
        }

        public void onRefresh() {
        }

        public void onRefreshPalette() {
        }

        public void onPaletteRefresh() {
        }

        public void onInvalidate() {
        }

        public void onPreviewPickedColors() {
        }

        public void onOpenCamera() {
        }

        public void onLaunchCamera() {
        }

        public void onTryOnCamera() {
        }

        public void onOpenEditor() {
        }

        public void onCompareStart() {
        }

        public void onCompareEnd() {
        }

        public void onReset() {
        }

        public void onRevert() {
        }

        public void onResetColors() {
        }

        public void onRestoreDefault() {
        }

        public void onCancel() {
        }

        public void onSave() {
        }

        public Completable onApply() {
            return Completable.complete();
        }

        public Completable onApplyColor() {
            return Completable.complete();
        }

        public Completable onColorSaved() {
            return Completable.complete();
        }

        public Completable onOpen() {
            return Completable.complete();
        }

        public void onColorsChanged(List<YMKPrimitiveData.ColorEntry> colors) {
        }

        /**
         * Distinct from the no-argument onColorChanged, which is the controller call and runs
         * onInvalidate and onPreviewPickedColors.
         */
        public void onColorChanged(List<YMKPrimitiveData.ColorEntry> colors) {
        }

        /**
         * Gets the shimmer values exactly as they were passed to applyShimmerValues.
         */
        public Completable onEffectsChanged(int opacity, int bright, int r, int g, int b, int alpha, int shimmerNum) {
            return Completable.complete();
        }

        public Completable onShapeChanged(int arch, int thickness, int definition, int headLocation, int tailLocation) {
            return Completable.complete();
        }
    }
}

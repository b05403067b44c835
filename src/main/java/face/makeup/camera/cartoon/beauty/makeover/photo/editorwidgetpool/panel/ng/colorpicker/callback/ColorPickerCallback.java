/*
 * Turns each MascaraController call into calls to overridable hooks. Each hook does nothing by
 * default, or returns an already-completed Completable, so a subclass overrides only the hooks it
 * needs. A visibility change fans out to five hooks, reset to six and onColorChanged to two. The
 * Completable-returning methods chain their hooks with Completable.concatArray.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.colorpicker.callback;

import android.view.View;

import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerAdjuster;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.MascaraController;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;

import java.util.List;

/**
 * The colour picker callback of the eyebrow, lipstick, eyeliner and hair panels: maps the colour
 * picker's events onto the methods below (all names of one event are called; override the ones
 * the panel handles).
 */
public abstract class ColorPickerCallback implements MascaraController {
    @Override
    public void setPickerVisibility(int visibility) {
        // Any value other than View.VISIBLE, including INVISIBLE and GONE, takes the closing
        // branch. In each branch the five hooks run in the order written.
        if (visibility == View.VISIBLE) {
            this.onShow();
            this.onEditStart();
            this.onStart();
            this.onStartEditing();
            this.onEditRequested();
        } else {
            this.onClose();
            this.onEditEnd();
            this.onStop();
            this.onRefresh();
            this.onRestoreSettings();
        }
    }

    @Override
    public CompletableSource prepare() {
        // All four hooks are called right away to build their Completables. concatArray then
        // subscribes them one at a time: each starts only after the previous one completes, and an
        // error stops the rest. With no overrides the result completes at once.
        return Completable.concatArray(this.onApply(), this.onSave(), this.preparePreview(), this.buildSaveStream());
    }

    @Override
    public void applyColors(List<YMKPrimitiveData.ColorEntry> colors) {
        this.onColorsChanged(colors);
    }

    @Override
    public void onColorChanged() {
        // The picked colour is applied before the current colours are saved.
        this.applyPicked();
        this.saveCurrentColors();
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
        // The six hooks run in this order, each after the previous one returns.
        this.onReset();
        this.onColorReset();
        this.onDiscard();
        this.onCancel();
        this.onClearSettings();
        this.onRecordCleared();
    }

    @Override
    public void onUploadFinished() {
        this.onConfirm();
    }

    @Override
    public Completable applyPattern(ColorPickerAdjuster.Pattern2 pattern) {
        return Completable.concatArray(this.onPatternChanged(pattern));
    }

    @Override
    public Completable applyShimmerValues(int opacity, int bright, int r, int g, int b, int alpha, int shimmerNum) {
        return Completable.concatArray(this.onValuesChanged(opacity, bright, r, g, b, alpha, shimmerNum));
    }

    @Override
    public Completable apply3dBrowValues(int arch, int thickness, int definition, int headLocation, int tailLocation) {
        // Brow values reach no hook; the result completes at once whatever the arguments are.
        return Completable.complete();
    }

    @Override
    public Completable uploadSkuSet() {
        return Completable.concatArray(this.buildUploadObservable());
    }

    public void onShow() {
    }

    public void onEditStart() {
    }

    public void onStart() {
    }

    public void onStartEditing() {
    }

    public void onEditRequested() {
    }

    public void onClose() {
    }

    public void onEditEnd() {
    }

    public void onStop() {
    }

    public void onRefresh() {
    }

    public void onRestoreSettings() {
    }

    public void applyPicked() {
    }

    public void saveCurrentColors() {
    }

    public void onOpenCamera() {
    }

    public void onCompareStart() {
    }

    public void onCompareEnd() {
    }

    public void onReset() {
    }

    public void onColorReset() {
    }

    public void onDiscard() {
    }

    public void onCancel() {
    }

    public void onClearSettings() {
    }

    public void onRecordCleared() {
    }

    public void onConfirm() {
    }

    /**
     * Each default completes at once, so prepare's chain passes through any step a subclass leaves
     * alone.
     */
    public Completable onApply() {
        return Completable.complete();
    }

    public Completable onSave() {
        return Completable.complete();
    }

    public Completable preparePreview() {
        return Completable.complete();
    }

    public Completable buildSaveStream() {
        return Completable.complete();
    }

    public void onColorsChanged(List<YMKPrimitiveData.ColorEntry> colors) {
    }

    public Completable onPatternChanged(ColorPickerAdjuster.Pattern2 pattern) {
        return Completable.complete();
    }

    /**
     * Receives applyShimmerValues' seven arguments unchanged and in the same order.
     */
    public Completable onValuesChanged(int opacity, int bright, int r, int g, int b, int alpha, int shimmerNum) {
        return Completable.complete();
    }

    public Completable buildUploadObservable() {
        return Completable.complete();
    }
}

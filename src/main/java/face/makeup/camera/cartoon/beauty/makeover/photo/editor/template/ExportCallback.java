/*
 * Handles the end of a beautifier export task. It first puts the current image state's edit item
 * back into the beautifier edit center, or a null item when there is none. It then settles the
 * future that SampleImageExporter handed out: it fails the future if the task carries no engine
 * state, and otherwise completes it with the file URI of the saved, face-cropped sample.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.template;

import com.google.common.util.concurrent.SettableFuture;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.BeautifierEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.ImageStateInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EditorFacade;

class ExportCallback implements BeautifierTaskManager.TaskListener {
    final SampleImageExporter exporter;
    final SettableFuture ft;

    ExportCallback(SampleImageExporter exporter, SettableFuture ft) {
        this.exporter = exporter;
        this.ft = ft;
    }

    @Override
    public void onComplete(BeautifierTaskInfo beautifierTaskInfo) {
        // The edit item is re-applied whether or not the export produced an image, so the edit
        // center is reset on both outcomes.
        ImageStateInfo imageStateInfo = EditorFacade.getCurrentImageState();
        if (imageStateInfo != null && imageStateInfo.getDataEditState() != null) {
            BeautifierEditCenter.getInstance().applyEditItem(imageStateInfo.getDataEditState().getEditItem(), false);
        } else {
            BeautifierEditCenter.getInstance().applyEditItem((DataEditItem) null, false);
        }

        // The failure path completes the future exceptionally, which fails the whole template
        // chain waiting on it.
        if (beautifierTaskInfo.getViewEngineState() == null) {
            ft.setException(new Throwable("exportSampleImage getResultBuffer is null"));
        } else {
            ft.set(exporter.saveSampleBitmap(exporter.renderSample(beautifierTaskInfo.getViewEngineState())));
        }
    }
}

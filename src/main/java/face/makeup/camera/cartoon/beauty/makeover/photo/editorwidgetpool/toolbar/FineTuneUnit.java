/*
 * Work unit that records a fine-tune result in the shared StatusManager. The base unit supplies
 * the state through getStateInfo, and applyState writes a copy of it back as a FINE_TUNE entry for
 * the manager's current image. It reports no beauty mode and asks the base class to auto-save.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.ImageStateInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.EngineImage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BaseDirtyWorkUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;

public final class FineTuneUnit extends BaseDirtyWorkUnit {
    FineTuneUnit(EditViewActivity.EditFragment owner) {
        super(owner);
    }

    @Override
    protected boolean applyState(EngineImage image, ImageStateInfo info) {
        // The state record to update is looked up by the manager's current image id, while the
        // fields written into it, including imageId, are copied from info.
        long imgId = StatusManager.getInstance().getImageId();
        // Every field is copied from info except type, which is forced to FINE_TUNE; the result of
        // update is returned as the unit's success flag.
        return StatusManager.getInstance().getOrCreateImageState(imgId).update(
                ImageStateInfo.builder().imageId(info.imageId).imageWidth(info.imageWidth).imageHeight(
                        info.imageHeight).orientation(info.orientation).faces(info.getFaces()).secondaryFaces(
                                info.getSecondaryFaces()).primaryData(info.getPrimaryData()).secondaryData(
                                        info.getSecondaryData()).faceIndex(info.faceIndex).imageKey(
                                                info.getImageKey()).dataEditState(info.getDataEditState()).tag(
                                                        info.getTag()).type(ImageStateInfo.Type.FINE_TUNE).enabled(
                                                                info.isEnabled()).build(), image,
                FineTuneToolBar.FineTuneTabType.NONE, StatusManager.DEFAULT_SESSION);
    }

    @Override
    protected BeautyMode getBeautyMode() {
        // UNDEFINED tells the base unit that this work belongs to no single makeup feature.
        return BeautyMode.UNDEFINED;
    }

    @Override
    protected boolean isAutoSaveEnabled() {
        return true;
    }

    @Override
    protected ImageStateInfo getStateInfo() {
        // Reads the fine-tune snapshot for the current image; this snapshot is what applyState
        // later receives as info.
        return StatusManager.getInstance().getFineTuneImageInfo(
                StatusManager.getInstance().getImageId());
    }
}

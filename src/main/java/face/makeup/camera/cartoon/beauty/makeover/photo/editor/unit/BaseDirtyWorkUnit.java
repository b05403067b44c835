/*
 * Commits an edit as a new image state. commit looks up the current image id, its EngineImage and
 * the holder's activity, and asks the subclass for the current ImageStateInfo. It then updates the
 * shared DataEditCenter flags and builds the next state from the current one plus the
 * DataEditState shared through Stylist. That state goes to the subclass's applyState, whose answer
 * commit returns.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit;

import com.pf.common.debug.NotAnError;
import com.pf.common.helper.ViewHelper;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditState;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.ImageStateInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.EngineImage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.ViewEngine;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;

public abstract class BaseDirtyWorkUnit {

    final EditViewActivity.Holder editViewHolder;

    public BaseDirtyWorkUnit(EditViewActivity.Holder editViewHolder) {
        this.editViewHolder = ViewHelper.checkNotNull(editViewHolder);
    }

    /**
     * Builds the next image state from the current one and hands it to {@link #applyState}.
     * @return the result of {@link #applyState}, or false if nothing could be committed
     */
    public final boolean commit() {
        final long imageId = StatusManager.getInstance().getImageId();
        final EngineImage image = ViewEngine.getInstance().getImage(imageId);
        EditViewActivity editView = editViewHolder.getEditViewActivity();

        // Without an activity, or an engine image for the current id, there is nothing to commit,
        // and no shared state has been touched yet.
        if (editView == null || image == null) {
            return false;
        }

        // No open panel also ends the commit before any flags change.
        if (editView.getCurrentPanel() == null) {
            return false;
        }

        ImageStateInfo curState = this.getStateInfo();

        final DataEditState dataEditState = Stylist.getInstance().getDataEditState();
        final DataEditCenter dataEditCenter = dataEditState.getDataEditCenter();
        // With auto-save on, the modified flag keeps its value; with it off, the flag is cleared.
        // The save-to-look flag only ever turns on here: once true it stays true, and it becomes
        // true when the subclass's beauty mode asks for it.
        dataEditCenter.setModified(isAutoSaveEnabled() ? dataEditCenter.isModified() :  false);
        dataEditCenter.setSaveToLook(dataEditCenter.isSaveToLook() || getBeautyMode().shouldBeSavedToLook());

        // Both DataEditCenter flags above are already updated when this check returns false.
        if (curState == null) {
            Log.warn("BaseDirtyWorkUnit", "commit, curState is null", new NotAnError());
            return false;
        }

        // Image id and file names come from the engine image. Orientation, faces, data, face
        // index, key, tag and enabled flag come from the current state. The edit state is the one
        // held by Stylist.
        ImageStateInfo nextState = ImageStateInfo.builder()
                .imageId(imageId)                  // ImageId
                .bufferFileName(image.getBufferFileName())                // bufFileName
                .sourceFileName(image.getSourceFileName())                // source file name
                .orientation(curState.orientation)            // orientation

                .faces(curState.getFaces())             // faces
                .secondaryFaces(curState.getSecondaryFaces())    // secondaryFaces

                .primaryData(curState.getPrimaryData())
                .secondaryData(curState.getSecondaryData())

                .faceIndex(curState.faceIndex)           // current face index
                .imageKey(curState.getImageKey())          // image key

                .dataEditState(dataEditState)

                .tag(curState.getTag())

                .enabled(curState.isEnabled()) // Inherit the enabled status from the current state.

                .build();

        return this.applyState(image, nextState);
    }

    /**
     * The state to copy from; returning null makes commit log a warning and return false.
     */
    protected abstract ImageStateInfo getStateInfo();

    /**
     * Receives the built state; its return value is what commit returns.
     */
    protected abstract boolean applyState(final EngineImage image, final ImageStateInfo nextState);

    /**
     * Must not return null, since commit calls shouldBeSavedToLook on the result.
     */
    protected abstract BeautyMode getBeautyMode();

    /**
     * True keeps DataEditCenter's modified flag as it is during commit; false resets it to false.
     */
    protected abstract boolean isAutoSaveEnabled();
}

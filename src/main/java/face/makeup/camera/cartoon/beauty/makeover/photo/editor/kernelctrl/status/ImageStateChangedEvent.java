package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status;

/**
 * Tells the editor's panels that the image state of an image changed: a new edit was applied, an
 * edit was undone or redone, the face changed, or a state was loaded. Panels re-read their
 * settings from the new state on every change that did not come from their own apply.
 */
public class ImageStateChangedEvent {
    public enum ActionDirection {
        /** A panel applied an edit; the panel already shows it. */
        APPLY,
        UNDO,
        REDO,
        /** Another face was chosen. */
        FACE_CHANGED,
        /** An edit was applied again after a face change. */
        APPLY_AFTER_FACE_CHANGED,
        /** A state was loaded (session opened or restored). */
        LOAD
    }

    private final long imageId;
    private final SessionState newState;
    private final SessionState previousState;
    private final ActionDirection actionDirection;

    public ImageStateChangedEvent(long imageId, SessionState newState, SessionState previousState, ActionDirection actionDirection) {
        this.imageId = imageId;
        this.newState = newState;
        this.previousState = previousState;
        this.actionDirection = actionDirection;
    }

    public long getImageId() {
        return imageId;
    }

    public SessionState getSessionState() {
        return newState;
    }

    public SessionState getState() {
        return newState;
    }

    public SessionState getNewState() {
        return newState;
    }

    public SessionState getPreviousState() {
        return previousState;
    }

    public ActionDirection getActionDirection() {
        return actionDirection;
    }

    public boolean isUndoRedo() {
        return actionDirection == ActionDirection.UNDO || actionDirection == ActionDirection.REDO;
    }

    /**
     * True when the state did not come from a panel's own apply, so panels must re-read their
     * settings from the new state.
     */
    public boolean shouldRefresh() {
        return actionDirection != ActionDirection.APPLY;
    }

    public boolean isStateChanged() {
        return shouldRefresh();
    }

    public boolean isChanged() {
        return shouldRefresh();
    }

    public boolean isSessionChanged() {
        return shouldRefresh();
    }

    public boolean isImageChanged() {
        return shouldRefresh();
    }

    public boolean isTriggered() {
        return shouldRefresh();
    }

    public boolean isStateRestored() {
        return shouldRefresh();
    }

    public boolean isFromHistory() {
        return shouldRefresh();
    }

    /** The panel's mode is reset on undo and redo, whose state may belong to another mode. */
    public boolean requiresReset() {
        return isUndoRedo();
    }

    /** True if the event is about the image being edited now. */
    public boolean isCurrentSession() {
        return imageId == StatusManager.getInstance().getImageId();
    }

    @Override
    public String toString() {
        return "imageId=" + imageId + ", action=" + actionDirection;
    }
}

package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditState;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.EngineImage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.ImageSessionHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.facecontour.FaceContourPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar.FineTuneToolBar;

import io.reactivex.functions.BiFunction;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The edit history of one image: the states from the original (index 0) to the newest, and the
 * position of the current one. Saving drops the states after the current one (the redo part) and
 * appends. States keep their image in memory or in a dump file under {@link #getDumpDirectory()}.
 */
public class SessionStateHolder {
    /** The file the session's source image was written to. */
    public static final class SourceInfo {
        private final String fileName;

        public SourceInfo(String fileName) {
            this.fileName = fileName;
        }

        public String getFileName() {
            return fileName;
        }
    }

    private final long imageId;
    private final String folderSuffix;
    private final List<SessionState> states = new ArrayList<>();
    private int current = -1;
    private int count;
    private volatile boolean busy;
    private SourceInfo sourceInfo;
    private FaceContourPanel.ContourState contourState;

    public SessionStateHolder(long imageId, String folderSuffix) {
        this.imageId = imageId;
        this.folderSuffix = folderSuffix;
    }

    public long getImageId() {
        return imageId;
    }

    public String getDumpDirectory() {
        File dir = new File(Globals.getWorkingDirectory() + "/session" + folderSuffix);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getPath();
    }

    public boolean save(ImageStateInfo info, EngineImage image, FineTuneToolBar.FineTuneTabType tabType) {
        return save(info, image, tabType, null);
    }

    /**
     * Appends a state after the current one. With a matcher, a state that the matcher finds equal
     * to the current one replaces it instead of adding a history step.
     */
    public synchronized boolean save(ImageStateInfo info, EngineImage image, FineTuneToolBar.FineTuneTabType tabType,
                                     BiFunction<ImageStateInfo, ImageStateInfo, Boolean> matcher) {
        if (info == null || image == null) {
            return false;
        }
        busy = true;
        try {
            while (states.size() > current + 1) {
                discard(states.remove(states.size() - 1));
            }
            SessionState previous = current >= 0 ? states.get(current) : null;
            boolean replace = false;
            if (matcher != null && previous != null && current > 0) {
                try {
                    replace = Boolean.TRUE.equals(matcher.apply(previous.getImageStateInfo(), info));
                } catch (Exception e) {
                    replace = false;
                }
            }
            if (replace) {
                discard(states.remove(current));
                current--;
                previous = current >= 0 ? states.get(current) : null;
            }
            SessionState state = SessionState.builder()
                    .setOwner(this)
                    .setCount(states.isEmpty() ? -1 : count++)
                    .setImageStateInfo(info)
                    .setEngineImage(image)
                    .setPrevious(previous)
                    .setTabType(tabType != null ? tabType : FineTuneToolBar.FineTuneTabType.NONE)
                    .build();
            states.add(state);
            current = states.size() - 1;
            return true;
        } finally {
            busy = false;
        }
    }

    /** Saves the state and reports start and finish (or stop when nothing was stored) to the callback. */
    public boolean update(ImageStateInfo info, EngineImage image, FineTuneToolBar.FineTuneTabType tabType,
                          face.makeup.camera.cartoon.beauty.makeover.photo.editor.LegacyCallback callback) {
        if (callback != null) {
            callback.onStart();
        }
        boolean saved = save(info, image, tabType);
        if (callback != null) {
            if (saved) {
                callback.onFinish();
            } else {
                callback.onStop();
            }
        }
        return saved;
    }

    /** Saves the state (the apply task's step); true when it was stored. */
    public boolean applyImageState(ImageStateInfo info, EngineImage image, FineTuneToolBar.FineTuneTabType tabType) {
        return save(info, image, tabType);
    }

    /** The info of the current state, or null. */
    public ImageStateInfo getCurrentStateInfo() {
        return getImageStateInfo();
    }

    /** True once a state exists and no save is running. */
    public boolean isReady() {
        return isInitialized() && !busy;
    }

    /** True when the current state holds an image. */
    public synchronized boolean hasImageBuffer() {
        return getCurrentState() != null;
    }

    /** The images of the current state: the original photo and the live (current) one. */
    public static final class BufferSet {
        private final EngineImage sourceBuffer;
        private final EngineImage liveBuffer;

        BufferSet(EngineImage sourceBuffer, EngineImage liveBuffer) {
            this.sourceBuffer = sourceBuffer;
            this.liveBuffer = liveBuffer;
        }

        /** The original photo (retained copy, or null). */
        public EngineImage getSourceBuffer() {
            return sourceBuffer;
        }

        /** The current image (retained copy, or null). */
        public EngineImage getLiveBuffer() {
            return liveBuffer;
        }
    }

    /** The original and current images; the caller releases them. */
    public synchronized BufferSet getBufferSet() {
        SessionState original = getOriginalState();
        SessionState current = getCurrentState();
        return new BufferSet(original != null ? original.getImage() : null, current != null ? current.getImage() : null);
    }

    public synchronized boolean canUndo() {
        return current > 0;
    }

    public synchronized boolean canRedo() {
        return current >= 0 && current < states.size() - 1;
    }

    /** Moves back one state; returns the event for it, or null when nothing can be undone. */
    public synchronized ImageStateChangedEvent undo() {
        if (!canUndo()) {
            return null;
        }
        SessionState from = states.get(current);
        current--;
        return new ImageStateChangedEvent(imageId, states.get(current), from, ImageStateChangedEvent.ActionDirection.UNDO);
    }

    public synchronized ImageStateChangedEvent redo() {
        if (!canRedo()) {
            return null;
        }
        SessionState from = states.get(current);
        current++;
        return new ImageStateChangedEvent(imageId, states.get(current), from, ImageStateChangedEvent.ActionDirection.REDO);
    }

    /** The event that loads the current state, or null when there is none. */
    public synchronized ImageStateChangedEvent loadImageState() {
        SessionState state = getCurrentState();
        if (state == null) {
            return null;
        }
        return new ImageStateChangedEvent(imageId, state, getPreviousState(), ImageStateChangedEvent.ActionDirection.LOAD);
    }

    public synchronized SessionState getCurrentState() {
        return current >= 0 ? states.get(current) : null;
    }

    public SessionState getSessionState() {
        return getCurrentState();
    }

    public synchronized SessionState getPreviousState() {
        return current > 0 ? states.get(current - 1) : null;
    }

    public synchronized SessionState getOriginalState() {
        return states.isEmpty() ? null : states.get(0);
    }

    /** The "before" state of a comparison: the original image. */
    public SessionState getPrimaryImage() {
        return getOriginalState();
    }

    /** The "after" state of a comparison: the current image. */
    public SessionState getSecondaryImage() {
        return getCurrentState();
    }

    public synchronized ImageStateInfo getImageStateInfo() {
        SessionState state = getCurrentState();
        return state != null ? state.getImageStateInfo() : null;
    }

    /** The data edit state of the current state, or null. */
    public DataEditState getEditInfo() {
        ImageStateInfo info = getImageStateInfo();
        return info != null ? info.getDataEditState() : null;
    }

    public synchronized boolean isInitialized() {
        return !states.isEmpty();
    }

    /** True once a state has been saved after the original. */
    public synchronized boolean isEdited() {
        return states.size() > 1;
    }

    public boolean isBusy() {
        return busy;
    }

    public SourceInfo getSourceInfo() {
        return sourceInfo;
    }

    public void setSourceInfo(SourceInfo sourceInfo) {
        this.sourceInfo = sourceInfo;
    }

    public synchronized void initContourState() {
        if (contourState == null) {
            contourState = new FaceContourPanel.ContourState();
        }
    }

    public synchronized FaceContourPanel.ContourState getContourState() {
        return contourState;
    }

    /** Drops every state and deletes their dump files. */
    public synchronized void release() {
        for (SessionState state : states) {
            discard(state);
        }
        states.clear();
        current = -1;
        contourState = null;
    }

    private static void discard(SessionState state) {
        if (state != null) {
            ImageSessionHelper.deleteFileSafely(state.getDumpPath());
        }
    }
}

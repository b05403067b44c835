package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.EngineImage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar.FineTuneToolBar;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A session store apart from the global image states, e.g. the fine-tune session, whose states
 * are dropped as a whole when fine-tuning ends.
 */
public class SessionManagerLocal {
    public enum LocalSessionType {
        FINE_TUNE("_fine_tune");

        final String folderSuffix;

        LocalSessionType(String folderSuffix) {
            this.folderSuffix = folderSuffix;
        }
    }

    private final LocalSessionType type;
    private final Map<Long, SessionStateHolder> states = new ConcurrentHashMap<>();

    public SessionManagerLocal(LocalSessionType type) {
        this.type = type;
    }

    /** The holder of the image, created the first time it is asked for. */
    public SessionStateHolder getState(long imageId) {
        SessionStateHolder holder = states.get(imageId);
        if (holder == null) {
            holder = states.computeIfAbsent(imageId, id -> new SessionStateHolder(imageId, type.folderSuffix));
        }
        return holder;
    }

    public boolean hasState(long imageId) {
        SessionStateHolder holder = states.get(imageId);
        return holder != null && holder.isInitialized();
    }

    public ImageStateInfo getImageStateInfo(long imageId) {
        SessionStateHolder holder = states.get(imageId);
        return holder != null ? holder.getImageStateInfo() : null;
    }

    public void save(ImageStateInfo info, EngineImage image, FineTuneToolBar.FineTuneTabType tabType) {
        if (info != null) {
            getState(info.imageId).save(info, image, tabType);
        }
    }

    /** Saves on the calling thread and reports start and finish (or stop on failure) to the callback. */
    public void save(ImageStateInfo info, EngineImage image, FineTuneToolBar.FineTuneTabType tabType,
                     face.makeup.camera.cartoon.beauty.makeover.photo.editor.LegacyCallback callback) {
        if (callback != null) {
            callback.onStart();
        }
        boolean saved = info != null && getState(info.imageId).save(info, image, tabType);
        if (callback != null) {
            if (saved) {
                callback.onFinish();
            } else {
                callback.onStop();
            }
        }
    }

    public void clear() {
        for (SessionStateHolder holder : states.values()) {
            holder.release();
        }
        states.clear();
    }
}

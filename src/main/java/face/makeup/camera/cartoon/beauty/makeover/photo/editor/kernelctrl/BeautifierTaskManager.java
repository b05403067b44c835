package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.BeautifierEditState;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.BeautifierSetting;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The editor's front of the beautifier: panels submit a state to render with a task's options and
 * listen for finished tasks; the work is done by {@link BeautifierManager} on its own thread.
 */
public final class BeautifierTaskManager {
    /**
     * Told when a task finished. Implementors override one of the three methods; each hands on to
     * the next.
     */
    public interface TaskListener {
        default void onTaskFinished(BeautifierTaskInfo info) {
            onTaskDone(info);
        }

        default void onTaskDone(BeautifierTaskInfo info) {
            onComplete(info);
        }

        default void onComplete(BeautifierTaskInfo info) {
        }
    }

    private static final class Holder {
        static final BeautifierTaskManager INSTANCE = new BeautifierTaskManager();
    }

    private final List<TaskListener> listeners = new CopyOnWriteArrayList<>();
    private final BeautifierManager.TaskListener relay = this::dispatch;
    private volatile long imageId = -1L;
    private volatile Object effect;
    private volatile int pending;

    private BeautifierTaskManager() {
        BeautifierManager.getInstance().addListener(relay);
    }

    public static BeautifierTaskManager getInstance() {
        return Holder.INSTANCE;
    }

    /** Creates the manager (and the beautifier) ahead of the first task. */
    public static void initialize() {
        getInstance();
    }

    private void dispatch(BeautifierTaskInfo info) {
        if (pending > 0) {
            pending--;
        }
        for (TaskListener l : listeners) {
            l.onTaskFinished(info);
        }
    }

    public void addListener(TaskListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(TaskListener listener) {
        listeners.remove(listener);
    }

    /** Renders the state with the task's options; listeners hear when it is done. */
    public void submit(BeautifierEditState state, BeautifierTaskInfo info) {
        BeautifierSetting setting = new BeautifierSetting(state != null ? state.getSetting() : new BeautifierSetting());
        pending++;
        BeautifierManager.getInstance().apply(setting, info);
    }

    /** Renders the state on the sample image of the key; the listener hears when it is done. */
    public void exportImage(BeautifierEditState state, String sampleKey, TaskListener listener) {
        BeautifierSetting setting = new BeautifierSetting(state != null ? state.getSetting() : new BeautifierSetting());
        BeautifierManager.getInstance().exportSample(setting, sampleKey, listener::onTaskFinished);
    }

    /** True while the beautifier is rendering. */
    public boolean isBusy() {
        return BeautifierManager.getInstance().isProcessing();
    }

    /** True while submitted tasks have not finished. */
    public boolean isPending() {
        return pending > 0 || BeautifierManager.getInstance().hasActiveTasks();
    }

    /** The image the next tasks render; the beautifier loads it. */
    public void setImageId(long imageId) {
        this.imageId = imageId;
        BeautifierManager.getInstance().switchImage(imageId);
    }

    public long getImageId() {
        return imageId;
    }

    /** The colour effect applied over the makeup in the next tasks. */
    public void setEffect(Object effect) {
        this.effect = effect;
    }

    public Object getEffect() {
        return effect;
    }

    /** Drops the beautifier's buffers and the pending count. */
    public void reset() {
        pending = 0;
        BeautifierManager.getInstance().clearBuffers();
    }

    /** Resets the tasks and has the next ones render the given image. */
    public void reset(long imageId) {
        reset();
        setImageId(imageId);
    }
}

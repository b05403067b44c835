package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager;

import com.pf.common.network.NetworkTaskManager;

/** The task manager downloads run on: the app's one network task manager. */
public final class TaskManagerProvider {
    private TaskManagerProvider() {
    }

    public static NetworkTaskManager get() {
        return NetworkTaskManagerProvider.getNetworkTaskManager();
    }
}

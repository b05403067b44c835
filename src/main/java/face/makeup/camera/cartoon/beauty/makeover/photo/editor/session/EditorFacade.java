/*
 * Gives static access to the editor singletons and to the current image's edit state.
 * getCurrentImageState and isImageStateReady both look up the image whose id statusManager reports
 * as current. applyTask links the two halves of a task: it submits through editCenter and waits
 * for taskManager's completion callback, then exposes the finished task as a future. statusManager
 * can be swapped by refreshStatusManager, while the other singletons are fixed when the class
 * loads.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.session;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.BeautifierEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.ImageStateInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;

public final class EditorFacade {

    /**
     * The field is volatile so that a swap made by refreshStatusManager is seen by other threads
     * that read it.
     */
    public static volatile StatusManager statusManager = StatusManager.getInstance();
    public static final BeautifierTaskManager taskManager = BeautifierTaskManager.getInstance();
    public static final BeautifierEditCenter editCenter = BeautifierEditCenter.getInstance();
    public static final Stylist stylist = Stylist.getInstance();
    public static final SkuManager3 skuManager = SkuManager3.getInstance();

    public static void refreshStatusManager() {
        statusManager = StatusManager.getInstance();
    }

    public static ImageStateInfo getCurrentImageState() {
        return statusManager.getImageState(statusManager.getCurrentImageId()).getCurrentStateInfo();
    }

    /**
     * 以 {@code stateInfo} 的编辑状态应用传入的 {@code task}, 任务完成后 future 返回该 task
     */
    public static ListenableFuture<BeautifierTaskInfo> applyTask(final ImageStateInfo stateInfo, final BeautifierTaskInfo task) {
        final SettableFuture<BeautifierTaskInfo> future = SettableFuture.create();

        // The listener is registered before submitting, so a fast completion still reaches it. It
        // ignores every task except this one, compared by reference, and removes itself before
        // completing the future with that task.
        taskManager.addListener(new BeautifierTaskManager.TaskListener() {
            @Override
            public void onTaskDone(BeautifierTaskInfo info) {
                if (info != task) {
                    return;
                }
                taskManager.removeListener(this);
                future.set(info);
            }
        });
        // The edit state must be set before submit so that the task runs against stateInfo's data.
        editCenter.setEditState(stateInfo.getDataEditState());
        editCenter.submit(task);

        return future;
    }

    /**
     * 获取当前正在编辑的数据的直接引用.
     */
    public static DataEditCenter getEditData() {
        // Any Throwable along this chain is logged, and a new empty DataEditCenter is returned
        // instead. That object belongs to no image state, so changes made to it do not touch the
        // current image.
        try {
            return getCurrentImageState().getDataEditState().getDataEditCenter();
        } catch (Throwable e) {
            Log.e("Cake", e);
            return new DataEditCenter();
        }
    }

    public static boolean isImageStateReady() {
        return statusManager.getImageState(statusManager.getCurrentImageId()).isReady();
    }
}

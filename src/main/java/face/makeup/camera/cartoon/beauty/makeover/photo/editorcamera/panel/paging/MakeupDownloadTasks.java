/*
 * Starts look downloads and passes their progress back to the look strip. buildDownloadTask turns
 * item metadata into a high-priority LOOKS download that replaces existing files, keys it by the
 * download URL and reports through the listener from DownloadListeners. LookDownloadListener finds
 * each item's adapter position by GUID and redraws that cell; on completion, failure or file
 * removal it also clears the GUID from the adapter's deleting set.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.paging;

import com.pf.common.network.DownloadKey;
import com.pf.common.network.DownloadTask;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.FileUtil;
import com.pf.common.utility.References;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKDownloadLookEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MakeupItemMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types.CategoryType;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.download.DownloadListeners;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.MakeupDownloadHelper;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class MakeupDownloadTasks {
    static DownloadTask buildDownloadTask(MakeupItemMetadata metadata) {
        // The key comes from the download URL, and the task is started before it is returned.
        return MakeupDownloadHelper.MakeupDownloadBuilder
                .fromMetadata(metadata)
                .setCategoryId(CategoryType.getId(CategoryType.LOOKS))
                .setReplaceExisting(true)
                .setDownloadKey(DownloadKey.Factory.create(metadata.getDownloadUrl()))
                .setAutoRegister()
                .setPriority(NetworkTaskManager.TaskPriority.HIGH)
                .setDestinationCallback(DownloadListeners.createListener(CategoryType.LOOKS,
                        metadata, YMKDownloadLookEvent.Source.CAM))
                .start();
    }

    public static class LookDownloadListener {
        /**
         * Held weakly, so a listener kept by a download does not keep the adapter in memory; once
         * the adapter is collected, each callback does nothing.
         */
        private Reference<LookEffectAdapter> adapterRef = References.empty();

        public LookDownloadListener(LookEffectAdapter adapter) {
            if (adapterRef.get() != adapter) {
                adapterRef = new WeakReference<LookEffectAdapter>(adapter);
            }
        }

        private LookEffectAdapter getAdapter() {
            return adapterRef.get();
        }

        public void onProgress(MakeupItemMetadata item, double progress) {
            LookEffectAdapter adapter = getAdapter();
            if (adapter != null) {
                // The progress value is passed as a payload, so the cell can update without a full
                // rebind; indexOfLook gives the adapter position, which counts sub items.
                adapter.notifyItemChanged(
                        adapter.indexOfLook(item.getGuid()), progress);
            }
        }

        public void onComplete(MakeupItemMetadata item) {
            final LookEffectAdapter adapter = getAdapter();
            if (adapter != null) {
                // Clearing the mark lets isBusy drop back to false, and the cell is then rebound
                // with no payload.
                adapter.unmarkDeleting(item.getGuid());
                adapter.notifyItemChanged(adapter.indexOfLook(item.getGuid()));
            }
        }

        /**
         * A failed download clears its mark too, so the look can be tried again, and its item is
         * redrawn without progress.
         */
        public void onFailed(MakeupItemMetadata item) {
            final LookEffectAdapter adapter = getAdapter();
            if (adapter != null) {
                adapter.unmarkDeleting(item.getGuid());
                adapter.notifyItemChanged(adapter.indexOfLook(item.getGuid()));
            }
        }

        public void onFileRemoved(MakeupItemMetadata item) {
            // The look's download folder is deleted before the cell is redrawn, so the redrawn
            // cell no longer finds the files.
            FileUtil.delete(new File(DownloadFolderHelper.getFolderPath(item)));

            final LookEffectAdapter adapter = getAdapter();
            if (adapter != null) {
                adapter.unmarkDeleting(item.getGuid());
                adapter.notifyItemChanged(adapter.indexOfLook(item.getGuid()));
            }
        }
    }
}

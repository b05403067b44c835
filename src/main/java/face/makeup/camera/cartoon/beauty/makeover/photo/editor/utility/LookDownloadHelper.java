/*
 * Builds download requests for looks and pushes download state into a looks list.
 * createLookDownloadTask configures a high-priority, replace-existing download keyed by the item's
 * download id, with a listener tagged with the look's guid and version. LooksAdapterUpdater holds
 * its RecyclerView weakly and reaches the LooksImageAdapter through it on each call. When the view
 * is gone or has another adapter type, the UI updates are skipped.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.support.v7.widget.RecyclerView;

import com.pf.common.network.DownloadKey;
import com.pf.common.network.DownloadRequest;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.FileUtil;
import com.pf.common.utility.References;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKDownloadLookEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MakeupItemMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types.CategoryType;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.download.DownloadListeners;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.MakeupDownloadHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.lookspanel.LooksImageAdapter;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class LookDownloadHelper {
    /**
     * Files the download under the LOOKS category and replaces any existing copy; the listener
     * reports the CAM source with the item's guid and version.
     */
    public static DownloadRequest createLookDownloadTask(MakeupItemMetadata metadata) {
        return MakeupDownloadHelper.MakeupDownloadBuilder.fromMetadata(metadata)
                .setCategoryId(CategoryType.toCategoryId(CategoryType.LOOKS))
                .setReplaceExisting(true)
                .setDownloadKey(DownloadKey.Factory.create(metadata.getDownloadId()))
                .toTaskBuilder()
                .setPriority(NetworkTaskManager.TaskPriority.HIGH)
                .setListener(DownloadListeners.createListener(YMKDownloadLookEvent.Source.CAM, metadata.getGuid(), metadata.getVersion()))
                .build();
    }

    public static class LooksAdapterUpdater {
        /**
         * Held weakly so the updater does not keep the view alive after it is dropped.
         */
        private Reference<RecyclerView> recyclerViewRef = References.empty();

        public LooksAdapterUpdater(RecyclerView recyclerView) {
            if (recyclerViewRef.get() != recyclerView)
                recyclerViewRef = new WeakReference<>(recyclerView);
        }

        /**
         * Returns null when the view has been collected or its adapter is not a LooksImageAdapter,
         * which makes every public method below a no-op for the UI.
         */
        private
        LooksImageAdapter getLooksAdapter() {
            RecyclerView recyclerView = recyclerViewRef.get();
            if (recyclerView == null)
                return null;

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            return (adapter instanceof LooksImageAdapter) ? (LooksImageAdapter) adapter : null;
        }

        /**
         * Progress is routed by the item's guid; the view is passed too so the adapter can locate
         * the matching row.
         */
        public void updateDownloadProgress(MakeupItemMetadata metadata, double progress) {
            LooksImageAdapter adapter = getLooksAdapter();
            if (adapter != null)
                adapter.updateProgress(metadata.getGuid(), recyclerViewRef.get(), progress);
        }

        /**
         * Refreshes the item's state by guid, then notifies the whole data set rather than a
         * single position.
         */
        public void refreshItem(MakeupItemMetadata metadata) {
            LooksImageAdapter adapter = getLooksAdapter();
            if (adapter != null) {
                adapter.refreshItemState(metadata.getGuid());
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * The look's folder is deleted from disk even when no adapter is reachable; only the list
         * refresh depends on the view.
         */
        public void deleteDownloadedLook(MakeupItemMetadata metadata) {
            FileUtil.deleteFile(new File(DownloadFolderHelper.getLookFolderPath(metadata)));
            LooksImageAdapter adapter = getLooksAdapter();
            if (adapter != null) {
                adapter.refreshItemState(metadata.getGuid());
                adapter.notifyDataSetChanged();
            }
        }

    }
}

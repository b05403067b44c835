/*
 * Shows a long toast when it is constructed, but only if cloud album backup is enabled and storage
 * is full; otherwise the object does nothing.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import com.cyberlink.beautycircle.service.CloudAlbumService;
import com.pf.common.AppContext;
import com.pf.common.utility.ToastUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

public class CloudAlbumStorageWarning {
    public CloudAlbumStorageWarning() {
        // Backup is checked first, so storage fullness is never queried when backup is off.
        if (CloudAlbumService.isBackupEnabled() && CloudAlbumService.isStorageFull()) {
            new ToastUtils.ToastBuilder().withLongDuration().setMessage(AppContext.get().getResources().getText(R.string.cloud_album_back_up_storage_full)).show();
        }
    }
}

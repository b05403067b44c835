package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities;

import java.io.File;

/** The folder of the cloud album: photos saved for backup and their metadata. */
public final class CloudAlbumFolderHelper {
    private CloudAlbumFolderHelper() {
    }

    public static String getCloudAlbumFolder() {
        return DownloadFolderHelper.getStorageRoot() + File.separator + "cloud_album";
    }
}

package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities;

import com.pf.common.concurrent.CallingThread;
import com.pf.common.network.FileDownload;
import com.pf.common.rx.RxFutures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;

import io.reactivex.Single;

import java.io.File;

/** Downloads one file of the server into its place under the download folder. */
public final class FileDownloader {
    private FileDownloader() {
    }

    public static final class Builder {
        private final YMKNetworkAPI.DownloadItem item;

        public Builder(YMKNetworkAPI.DownloadItem item) {
            this.item = item;
        }

        /**
         * A download that starts when subscribed and gives the saved file. A file already there is
         * given without downloading it again.
         */
        public Single<File> build() {
            return Single.defer(() -> {
                File file = item.getFile();
                if (file.isFile() && file.length() > 0) {
                    return Single.just(file);
                }
                return RxFutures.toSingle(new FileDownload.Builder()
                        .setUri(item.getUri())
                        .setFolder(item.getFolder())
                        .setFile(file)
                        .start(NetworkTaskManagerProvider.getNetworkTaskManager())
                        .getFuture(), CallingThread.ANY)
                        .doOnSuccess(NetworkEvents::post);
            });
        }
    }
}

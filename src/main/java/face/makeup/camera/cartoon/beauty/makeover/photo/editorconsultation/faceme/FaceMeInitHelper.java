/*
 * Provides a folder holding the downloaded FaceMe model and fetches it only when needed. getModel
 * checks for a signature file inside the model folder and returns the folder at once if it exists.
 * Otherwise it wipes the folder, looks up the model by name through a file-list request, takes the
 * first entry and hands its URL to ModelDownloader. The downloader fetches the archive, unzips it
 * into the model folder, deletes the archive and emits the folder, repeating the whole download on
 * failure.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.faceme;

import com.pf.common.downloader.UnzipHelper;
import com.pf.common.network.Download;
import com.pf.common.network.DownloadRequest;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtil;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.ThreadLimitHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.FileListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;

import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * It download faceMe shared model
 */
public enum FaceMeInitHelper  {
    Instance;

    /** dir of the downloaded shared model */
    private static final String modelDir =
        DownloadFolderHelper.getRootFolder() + "/faceme_model/";
    private final static String ANDROID_MODEL_SIGNATURE = "signature.txt";
    private  final static String SHARED_MODEL_SIGN = "FACEME_ANDROID_MODEL_3_4_0";
    private boolean isInitSharedObjects;

    /** It used to download FaceMe model and return model dir */
    public Single<File> getModel() {
        return ensureModel(ANDROID_MODEL_SIGNATURE);
    }
    /**
     * The presence of the signature file is the only test for a usable model; a folder lacking it
     * is deleted first, so the unzip starts from an empty directory.
     */
    private Single<File> ensureModel(String signature) {
        if (new File(modelDir + signature).exists()) {
            return Single.just(new File(modelDir));
        } else {
            FileUtil.delete(new File(modelDir));
            return downloadModel(SHARED_MODEL_SIGN);
        }
    }

    /**
     * The lookup uses the fixed model name, while the check above uses the signature file name;
     * the two are separate constants.
     */
    private static Single<File> downloadModel(String modelName) {

        return new NetworkCache.FileListTask(Collections.singletonList(modelName))
            .request()
            .map(FaceMeInitHelper::getFirstItem)
            .flatMap(FaceMeInitHelper::downloadEntry);
    }

    /**
     * An empty item list fails the stream with IllegalArgumentException instead of downloading
     * nothing; any items beyond the first are ignored.
     */
    private static FileListResponse.FileEntry getFirstItem(FileListResponse fileList) throws Exception {
        if (CollectionUtils.isEmpty(fileList.getItems())) {
            throw new IllegalArgumentException("download item is empty");
        }
        return fileList.getItems().get(0);
    }

    private static SingleSource downloadEntry(final FileListResponse.FileEntry fileEntry) throws Exception {
        return new ModelDownloader(
            fileEntry.url,
            new File(modelDir)).start();
    }

    /**
     * Binds one archive URL to the folder it is extracted into, so every retry downloads the same
     * source into the same place.
     */
    private static final class ModelDownloader {

        private final URI uri;
        private final File dir;

        private ModelDownloader(final URI uri,
                                final File dir) {
            this.uri = uri;
            this.dir = dir;
        }

        private SingleSource downloadOnWorker() throws Exception {
            return downloadArchive(uri);
        }

        /**
         * defer builds a new download request on every subscription, so each retry starts a fresh
         * download rather than replaying a failed one; with three retries there are at most four
         * attempts.
         */
        Single<File> start() {
            return Single
                .defer(this::downloadOnWorker)
                .retry(3L); // retry up to 3 times
        }

        private Single<File> downloadArchive(final URI uri) throws IOException {
            return new DownloadRequest.Builder()
                .setUri(uri)
                .setTarget(
                    DownloadFolderHelper.getDownloadPath(uri))
            .setThreadLimit(ThreadLimitHelper.getThreadLimit())
            .setNetworkTaskManager(
                NetworkTaskManagerProvider.getNetworkTaskManager())
            .download()
            .map(this::unzipArchive);
        }

        /**
         * Runs once the download completes; the archive file is removed after extraction, and the
         * returned folder is what getModel callers receive.
         */
        private File unzipArchive(final Download.Result archive) throws Exception {
            UnzipHelper.unzip(archive.getFile(), dir);
            FileUtil.delete(archive.getFile());
            return dir;
        }
    }
}

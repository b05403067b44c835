/*
 * Makes sure a named model is present under the download folder and fetches it when it is missing.
 * Construction only checks whether the model already sits in the second-version folder, then
 * records that path or an empty string. When the model is absent, prepare wipes the first-version
 * folder and the top entries of the second-version folder, and asks the file-list service for the
 * model's URL. It then downloads and unzips the archive into the second-version folder on an Rx
 * chain. All of this runs asynchronously and failures are only logged, so prepare returns before
 * the model exists.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor;

import com.pf.common.downloader.UnzipHelper;
import com.pf.common.network.request.DownloadRequest;
import com.pf.common.network.response.DownloadResult;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtil;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.FileListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.ThreadLimitHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.request.FileListRequest;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.concurrent.Callable;

public final class VenusModelManager {
    private static final String modelRootDir = DownloadFolderHelper.getDownloadFolder() + "/venus_model/";
    private static final String modelRootDirV2 = DownloadFolderHelper.getDownloadFolder() + "/venus_model_2/";

    private final String modelName;
    private final String modelPath;

    public VenusModelManager(String modelName) {
        this.modelName = modelName;
        // Evaluated once; a later prepare that downloads the model does not change this, so only a
        // new instance picks up the path.
        this.modelPath = exists2(modelName) ? (modelRootDirV2 + modelName) : "";
    }

    public String getModelPath() {
        return this.modelPath;
    }

    private static boolean exists2(String modelName) {
        String modelPath = modelRootDirV2 + modelName;
        return new File(modelPath).exists();
    }

    public void prepare() {
        VenusModelManager.prepareModel(this.modelName);
    }

    private static void prepareModel(String modelName) {
        // An existing model skips both the cleanup and the network request, so prepare is cheap to
        // call repeatedly.
        if (!exists2(modelName)) {
            clearOldModels();
            downloadModel(modelName);
        }
    }

    private static void clearOldModels() {
        // The whole first-version folder is removed recursively, while only the direct children of
        // the second-version folder are deleted below.
        FileUtil.deleteRecursively(new File(modelRootDir));
        File[] files = new File(modelRootDirV2).listFiles();
        if (files != null) {
            deleteFiles(files);
        }
    }

    private static void deleteFiles(File... files) {
        for (File file : files) {
            Log.info("VenusModelHelper", "deleteFile=" + file.getAbsolutePath());

            // File.delete returns false for a non-empty directory as well as for a real failure;
            // the failure is logged only when the file still exists, so a file that vanished
            // meanwhile is not reported.
            if (!file.delete() && file.exists()) {
                Log.d("VenusModelHelper", "Delete file failed. file=" + file.getAbsolutePath());
            }
        }
    }

    private static void downloadModel(String modelName) {
        new FileListRequest(Collections.singletonList(modelName))
                .query()
                .map(new Function<FileListResponse, FileListResponse.FileEntry>() {
                    @Override
                    public FileListResponse.FileEntry apply(FileListResponse fileListResponse) throws Exception {
                        // An empty or missing item list becomes an error, so the error consumer
                        // logs it instead of the code indexing into nothing.
                        if (CollectionUtils.isEmpty(fileListResponse.getItems())) {
                            throw new IllegalArgumentException("download item is empty");
                        }

                        // Only the first entry is used, matching the single-name request.
                        return fileListResponse.getItems().get(0);
                    }
                })
                .subscribe(new Consumer<FileListResponse.FileEntry>() {
                    @Override
                    public void accept(FileListResponse.FileEntry entry) throws Exception {
                        startDownload(entry);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.e("VenusModelHelper", "Query file failed!!! fileName=" + modelName);
                    }
                });
    }

    private static void startDownload(FileListResponse.FileEntry fileEntry) {
        new ModelDownloader(fileEntry.url, new File(modelRootDirV2)).start();
    }

    private static final class ModelDownloader {
        /**
         * retry(3) resubscribes up to three times after the first failure, so up to four download
         * attempts are made.
         */
        private final int maxRetries = 3;
        private final URI uri;
        private final File targetDir;

        private ModelDownloader(URI uri, File targetDir) {
            this.uri = uri;
            this.targetDir = targetDir;
        }

        public void start() {
            // defer builds a fresh DownloadRequest on every subscription, so each retry repeats
            // the request instead of replaying the first failed result.
            Single.defer(new Callable<SingleSource<File>>() {
                @Override
                public SingleSource<File> call() throws Exception {
                    return download(uri);
                }
            }).retry(maxRetries).subscribe(new Consumer<File>() {
                @Override
                public void accept(File file) throws Exception {
                    Log.info("VenusModelHelper", "download file success! uri=" + uri);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    Log.e("VenusModelHelper", "Download failed. uri=" + uri, throwable);
                }
            });
        }

        private SingleSource<File> download(URI uri) throws IOException {
            return new DownloadRequest()
                    .setUri(uri)
                    .setDownloadPath(DownloadFolderHelper.getDownloadPath(uri))
                    .setThreadLimit(ThreadLimitHelper.getThreadLimit())
                    .setNetworkTaskManager(NetworkTaskManagerProvider.getNetworkTaskManager())
                    .execute()
                    .map(new Function<DownloadResult, File>() {
                        @Override
                        public File apply(DownloadResult result) throws Exception {
                            // An exception from unzip also fails the attempt and triggers a retry;
                            // the archive is deleted only after a successful unzip, and the target
                            // folder, not the archive, is emitted.
                            UnzipHelper.unzip(result.getFile(), targetDir);
                            FileUtil.deleteRecursively(result.getFile());
                            return targetDir;
                        }
                    });
        }
    }
}

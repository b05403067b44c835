/*
 * Runs unzip work for downloaded archives on one dedicated named thread, passing the zipped-file
 * future, target folder and executor to UnzipHelper.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.ThreadFactories;
import com.pf.common.downloader.UnzipHelper;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The class used to do unzipping.
 */
public enum FileDownloader {
    /**
     * No constants; the enum only holds static members.
     */
    ;

    /**
     * A single thread means unzips run one at a time, in submission order.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor(ThreadFactories.named("FileDownloader"));

    public static ListenableFuture<File> unzipAsync(final ListenableFuture<File> zippedFileFuture, final File folder) {
        return UnzipHelper.unzip(zippedFileFuture, folder, executor);
    }

}

// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.pf.common.downloader.UnzipHelper;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;

/**
 * What the download builders start: a FileDownload, and optionally a step that delivers the file into a
 * folder (a zip archive is unpacked there and the folder is the result; any other file is moved there).
 */
public final class FileDownloadTask extends NetworkTask<DownloadEvents.Result> implements DownloadTask {
    private final FileDownload unit;
    private final ListenableFuture<File> result;

    private FileDownloadTask(FileDownload unit, ListenableFuture<File> result) {
        this.unit = unit;
        this.result = result;
    }

    /** Starts the download (registered under the key, if any) on the manager. */
    public static FileDownloadTask create(URI uri, File file, File intoFolder, Keys.Key key, NetworkTaskManager.TaskPriority priority,
                                  CompletionCallback callback, NetworkTaskManager manager) {
        File target = file != null ? file : new File(intoFolder, nameOf(uri));
        FileDownload unit = FileDownload.start(new Downloader.Builder(uri, target).setPriority(priority).setCallback(callback),
                key != null ? key : DownloadKey.EMPTY, manager, key != null);
        ListenableFuture<File> result = unit.getFuture();
        if (intoFolder != null) {
            result = Futures.transform(result, downloaded -> {
                try {
                    return deliver(downloaded, intoFolder);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }, MoreExecutors.directExecutor());
        }
        return new FileDownloadTask(unit, result);
    }

    static String nameOf(URI uri) {
        String path = uri.getPath();
        String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        return name.isEmpty() ? Integer.toHexString(uri.toString().hashCode()) : name;
    }

    private static File deliver(File downloaded, File folder) throws IOException {
        if (UnzipHelper.isZip(downloaded)) {
            UnzipHelper.unzip(downloaded, folder);
            downloaded.delete();
            return folder;
        }
        if (downloaded.getAbsoluteFile().getParentFile().equals(folder.getAbsoluteFile())) return downloaded;
        folder.mkdirs();
        File moved = new File(folder, downloaded.getName());
        if (moved.exists()) moved.delete();
        if (!downloaded.renameTo(moved)) throw new IOException("Can't move " + downloaded + " to " + folder);
        return moved;
    }

    @Override
    public double getProgress() {
        return unit.getProgress();
    }

    @Override
    public boolean cancel() {
        return unit.cancel() | result.cancel(true);
    }

    @Override
    public Single<DownloadEvents.Result> toSingle() {
        return observe(null, null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <R extends DownloadState.Result> Single<R> observe(Consumer<? super DownloadStatus.Progress> listener, Scheduler scheduler) {
        Single<DownloadEvents.Result> single = Single.create(emitter -> {
            if (listener != null) {
                emitter.setDisposable(unit.observe(listener, scheduler).subscribe(v -> { }, e -> { }));
            }
            Futures.addCallback(result, new FutureCallback<File>() {
                @Override
                public void onSuccess(File file) {
                    emitter.onSuccess(new DownloadOutcome(unit.getKey(), file));
                }

                @Override
                public void onFailure(Throwable t) {
                    emitter.tryOnError(t);
                }
            }, MoreExecutors.directExecutor());
        });
        return (Single<R>) (scheduler != null ? single.observeOn(scheduler) : single);
    }
}

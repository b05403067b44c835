// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.downloader.MultiPartTaskManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

/**
 * Downloads one URI into one file: the bytes go to "<file>.part", which replaces the file once complete.
 * Run it with NetworkTaskManager.submit(downloader).
 */
public class Downloader implements Callable<File> {
    static final int CONNECT_TIMEOUT_MS = 15_000;
    static final int READ_TIMEOUT_MS = 30_000;

    /** Names a download (see DownloadKey). */
    public interface Key extends Keys.Key {
    }

    private final URI uri;
    private final File file;
    private final long expectedSize;
    final NetworkTaskManager.TaskPriority priority;
    private final Keys.Key key;
    private final CompletionCallback callback;
    private final SettableFuture<File> fileFuture = SettableFuture.create();
    private final MultiPartTaskManager.Task record = new MultiPartTaskManager.Task();
    private volatile ProgressListener progressListener;
    private volatile double progress;
    private volatile boolean cancelled;

    Downloader(URI uri, File file, long expectedSize, NetworkTaskManager.TaskPriority priority, Keys.Key key, CompletionCallback callback) {
        this.uri = uri;
        this.file = file;
        this.expectedSize = expectedSize;
        this.priority = priority != null ? priority : NetworkTaskManager.TaskPriority.NORMAL;
        this.key = key;
        this.callback = callback;
    }

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    public double getProgress() {
        return progress;
    }

    public Keys.Key getKey() {
        return key;
    }

    /** The downloaded file, once it is in place. */
    public ListenableFuture<File> getFileFuture() {
        return fileFuture;
    }

    void cancel() {
        cancelled = true;
        fileFuture.cancel(false);
        if (callback instanceof DownloadListener) ((DownloadListener) callback).onStop();
    }

    void requested() {
        if (callback instanceof DownloadListener) ((DownloadListener) callback).onRequested();
    }

    @Override
    public File call() throws Exception {
        try {
            if (callback instanceof DownloadListener) ((DownloadListener) callback).onStart();
            transfer();
            if (callback instanceof DownloadListener) ((DownloadListener) callback).onAvailable();
            if (callback != null) callback.onComplete();
            fileFuture.set(file);
            return file;
        } catch (Throwable t) {
            if (!cancelled && callback != null) callback.onError(t);
            fileFuture.setException(t);
            throw t instanceof Exception ? (Exception) t : new RuntimeException(t);
        }
    }

    private void transfer() throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Can't create folder " + parent);
        }
        File part = new File(file.getPath() + ".part");
        MultiPartTaskManager.Part timeouts = new MultiPartTaskManager.Part();
        URLConnection c = uri.toURL().openConnection();
        c.setConnectTimeout(CONNECT_TIMEOUT_MS);
        c.setReadTimeout(READ_TIMEOUT_MS);
        boolean connected = false;
        try {
            c.connect();
            connected = true;
            if (c instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) c).getResponseCode();
                if (code < 200 || code >= 300) throw new IOException("HTTP " + code + " from " + uri);
            }
            long total = c.getContentLengthLong() > 0 ? c.getContentLengthLong() : expectedSize;
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16 * 1024];
                long done = 0;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (cancelled || Thread.currentThread().isInterrupted()) throw new CancellationException("Download cancelled: " + uri);
                    out.write(buffer, 0, n);
                    done += n;
                    if (total > 0) report(Math.min(1.0, (double) done / total));
                }
            }
            if (file.exists() && !file.delete()) throw new IOException("Can't replace " + file);
            if (!part.renameTo(file)) throw new IOException("Can't move " + part + " to " + file);
            report(1.0);
        } catch (SocketTimeoutException e) {
            (connected ? timeouts.readTimeouts : timeouts.connectionTimeouts).add(connected ? READ_TIMEOUT_MS : CONNECT_TIMEOUT_MS);
            record.parts.add(timeouts);
            if (callback instanceof DownloadListener) ((DownloadListener) callback).onTimeout(record);
            throw e;
        } catch (InterruptedIOException e) {
            throw new CancellationException("Download interrupted: " + uri);
        } finally {
            if (part.exists()) part.delete();
            if (c instanceof HttpURLConnection) ((HttpURLConnection) c).disconnect();
        }
    }

    private void report(double value) {
        progress = value;
        ProgressListener listener = progressListener;
        if (listener != null) listener.onProgress(value);
    }

    public static class Builder {
        private final URI uri;
        private final File file;
        private long fileSize;
        private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
        private Keys.Key key;
        private CompletionCallback callback;

        public Builder(URI uri, File file) {
            this.uri = uri;
            this.file = file;
        }

        /** The expected size in bytes, used for progress when the server gives no length. */
        public Builder setFileSize(long fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        public Builder setPriority(NetworkTaskManager.TaskPriority priority) {
            this.priority = priority;
            return this;
        }

        /** The manager's pool already bounds the threads; the limit is accepted for the callers. */
        public Builder setThreadLimit(int threadLimit) {
            return this;
        }

        public Builder setKey(Keys.Key key) {
            this.key = key;
            return this;
        }

        public Builder setCallback(CompletionCallback callback) {
            this.callback = callback;
            return this;
        }

        public Downloader build() {
            return new Downloader(uri, file, fileSize, priority, key, callback);
        }
    }
}

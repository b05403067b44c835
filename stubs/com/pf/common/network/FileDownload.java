// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network;

import java.io.File;
import java.net.URI;

/** A download unit for one URI into one file, run by a NetworkTaskManager. */
public final class FileDownload extends DownloadUnit {
    private FileDownload(Keys.Key key) {
        super(key);
    }

    /** The running download unit with this key, or null. */
    public static DownloadUnit find(Keys.Key key) {
        DownloadTask task = DownloadUnitHolder.INSTANCE.find(key);
        return task instanceof DownloadUnit ? (DownloadUnit) task : null;
    }

    static FileDownload start(Downloader.Builder builder, Keys.Key key, NetworkTaskManager manager, boolean register) {
        final FileDownload unit = new FileDownload(key);
        Downloader downloader = builder.setKey(key).build();
        downloader.setProgressListener(unit::reportProgress);
        if (register) DownloadUnitHolder.INSTANCE.register(key, unit);
        unit.future.setFuture(manager.submit(downloader));
        return unit;
    }

    public static final class Builder {
        private URI uri;
        private File file;
        private File folder;
        private long fileSize;
        private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
        private Keys.Key key = DownloadKey.EMPTY;
        private CompletionCallback callback;
        private boolean autoRegister;

        public Builder setUri(URI uri) {
            this.uri = uri;
            return this;
        }

        public Builder setFile(File file) {
            this.file = file;
            return this;
        }

        /** The folder the item belongs to; it is created before the download starts. */
        public Builder setFolder(File folder) {
            this.folder = folder;
            return this;
        }

        public Builder setFileSize(long fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        public Builder setPriority(NetworkTaskManager.TaskPriority priority) {
            this.priority = priority;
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

        /** The manager's pool already bounds the threads; the limit is accepted for the callers. */
        public Builder setThreadLimit(int threadLimit) {
            return this;
        }

        /** Lets FileDownload.find and the other lookups find this download while it runs. */
        public Builder setAutoRegister() {
            this.autoRegister = true;
            return this;
        }

        public DownloadUnit start(NetworkTaskManager manager) {
            if (folder != null) folder.mkdirs();
            File target = file != null ? file : new File(folder, FileDownloadTask.nameOf(uri));
            return FileDownload.start(new Downloader.Builder(uri, target).setFileSize(fileSize).setPriority(priority).setCallback(callback),
                    key, manager, autoRegister);
        }
    }
}

// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network.download;

import com.pf.common.network.DownloadEvents;
import com.pf.common.network.DownloadListener;
import com.pf.common.network.FileDownloadTask;
import com.pf.common.network.NetworkTask;
import com.pf.common.network.NetworkTaskManager;

import java.io.File;
import java.net.URI;

/** Builds a download of one URI into one file, at a priority, with a listener. */
public class DownloadTaskBuilder {
    private URI uri;
    private File file;
    private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
    private DownloadListener listener;

    public DownloadTaskBuilder setUri(URI uri) {
        this.uri = uri;
        return this;
    }

    public DownloadTaskBuilder setFile(File file) {
        this.file = file;
        return this;
    }

    public DownloadTaskBuilder setPriority(NetworkTaskManager.TaskPriority priority) {
        this.priority = priority;
        return this;
    }

    public DownloadTaskBuilder setListener(DownloadListener listener) {
        this.listener = listener;
        return this;
    }

    /** The manager's pool already bounds the threads; the limit is accepted for the callers. */
    public DownloadTaskBuilder setThreadLimit(int threadLimit) {
        return this;
    }

    public NetworkTask<DownloadEvents.Result> build(NetworkTaskManager manager) {
        return FileDownloadTask.create(uri, file, null, null, priority, listener, manager);
    }
}

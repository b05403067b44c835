// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network.request;

import com.pf.common.network.DownloadEvents;
import com.pf.common.network.FileDownloadTask;
import com.pf.common.network.NetworkTaskManager;

import java.io.File;
import java.net.URI;

import io.reactivex.Single;

/** A download of one URI into one file. */
public class DownloadRequest {
    private URI uri;
    private File path;
    private NetworkTaskManager manager;

    public DownloadRequest setUri(URI uri) {
        this.uri = uri;
        return this;
    }

    public DownloadRequest setDownloadPath(File path) {
        this.path = path;
        return this;
    }

    public DownloadRequest setDownloadPath(String path) {
        return setDownloadPath(new File(path));
    }

    /** The manager's pool already bounds the threads; the limit is accepted for the callers. */
    public DownloadRequest setThreadLimit(int threadLimit) {
        return this;
    }

    public DownloadRequest setNetworkTaskManager(NetworkTaskManager manager) {
        this.manager = manager;
        return this;
    }

    public Single<DownloadEvents.Result> execute() {
        return FileDownloadTask.create(uri, path, null, null, NetworkTaskManager.TaskPriority.NORMAL, null, manager).observe(null, null);
    }
}

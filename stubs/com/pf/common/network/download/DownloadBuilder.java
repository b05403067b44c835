// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network.download;

import com.pf.common.network.DownloadEvents;
import com.pf.common.network.FileDownloadTask;
import com.pf.common.network.NetworkTask;
import com.pf.common.network.NetworkTaskManager;

import java.io.File;
import java.net.URI;

/** Builds a download of one URI into one output file. */
public class DownloadBuilder {
    private URI uri;
    private File output;
    private File folder;

    public DownloadBuilder setUri(URI uri) {
        this.uri = uri;
        return this;
    }

    public DownloadBuilder setOutput(File output) {
        this.output = output;
        return this;
    }

    /** The manager's pool already bounds the threads; the limit is accepted for the callers. */
    public DownloadBuilder setThreadLimit(int threadLimit) {
        return this;
    }

    /** The folder the download is delivered into (a zip archive is unpacked there); partial data is written beside the output file. */
    public DownloadBuilder setTempFile(File folder) {
        this.folder = folder;
        return this;
    }

    public NetworkTask<DownloadEvents.Result> build(NetworkTaskManager manager) {
        return FileDownloadTask.create(uri, output, folder, null, NetworkTaskManager.TaskPriority.NORMAL, null, manager);
    }
}

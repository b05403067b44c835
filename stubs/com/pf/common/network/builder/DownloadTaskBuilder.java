// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network.builder;

import com.pf.common.network.DownloadTask;
import com.pf.common.network.FileDownloadTask;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.keys.NetworkKey;

import java.io.File;
import java.net.URI;

/** Builds a download of one URI into one file. */
public class DownloadTaskBuilder {
    private URI uri;
    private File file;
    private NetworkKey key;
    private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;

    public DownloadTaskBuilder setUri(URI uri) {
        this.uri = uri;
        return this;
    }

    public DownloadTaskBuilder setFile(File file) {
        this.file = file;
        return this;
    }

    public DownloadTaskBuilder setKey(NetworkKey key) {
        this.key = key;
        return this;
    }

    /** Normal priority and no listener. */
    public DownloadTaskBuilder withDefaults() {
        this.priority = NetworkTaskManager.TaskPriority.NORMAL;
        return this;
    }

    /** The download always replaces the target file; the policy is accepted for the callers. */
    public DownloadTaskBuilder setPolicy(int policy) {
        return this;
    }

    public DownloadTask build(NetworkTaskManager manager) {
        return FileDownloadTask.create(uri, file, null, key, priority, null, manager);
    }
}

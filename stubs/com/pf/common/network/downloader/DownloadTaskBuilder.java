// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network.downloader;

import com.pf.common.network.DownloadEvents;
import com.pf.common.network.FileDownloadTask;
import com.pf.common.network.NetworkTaskManager;

import java.io.File;
import java.net.URI;

import io.reactivex.Single;

/**
 * Builds a download into a cache file that is then delivered into the target folder: a zip archive is
 * unpacked there (the result is the folder); any other file is moved there.
 */
public class DownloadTaskBuilder {
    private URI uri;
    private File cacheFile;
    private File targetFolder;
    private NetworkTaskManager manager;

    public DownloadTaskBuilder setUri(URI uri) {
        this.uri = uri;
        return this;
    }

    public DownloadTaskBuilder setCacheFile(File cacheFile) {
        this.cacheFile = cacheFile;
        return this;
    }

    public DownloadTaskBuilder setTargetFolder(File targetFolder) {
        this.targetFolder = targetFolder;
        return this;
    }

    public DownloadTaskBuilder setNetworkManager(NetworkTaskManager manager) {
        this.manager = manager;
        return this;
    }

    public Single<DownloadEvents.Result> download() {
        return FileDownloadTask.create(uri, cacheFile, targetFolder, null, NetworkTaskManager.TaskPriority.NORMAL, null, manager).toSingle();
    }
}

// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network.download;

import com.pf.common.network.DownloadEvents;
import com.pf.common.network.FileDownloadTask;
import com.pf.common.network.NetworkTaskManager;

import java.io.File;
import java.net.URI;

import io.reactivex.Single;

/**
 * Builds a download delivered into a folder: the bytes go to a cache file named by the cache key, then a
 * zip archive is unpacked into the folder (the result is the folder) and any other file is moved there.
 */
public class DownloadRequestBuilder {
    private URI uri;
    private String cacheKey;
    private File folder;
    private NetworkTaskManager manager;

    public DownloadRequestBuilder setUri(URI uri) {
        this.uri = uri;
        return this;
    }

    public DownloadRequestBuilder setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
        return this;
    }

    public DownloadRequestBuilder setFolder(File folder) {
        this.folder = folder;
        return this;
    }

    public DownloadRequestBuilder setNetworkManager(NetworkTaskManager manager) {
        this.manager = manager;
        return this;
    }

    public Single<DownloadEvents.Result> build() {
        File cache = new File(folder.getAbsoluteFile().getParentFile(), (cacheKey != null ? cacheKey : String.valueOf(uri.hashCode())) + ".download");
        return FileDownloadTask.create(uri, cache, folder, null, NetworkTaskManager.TaskPriority.NORMAL, null, manager).toSingle();
    }
}

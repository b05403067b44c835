// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network;

import com.google.common.util.concurrent.SettableFuture;

import java.io.File;

/** A download unit that a subclass runs itself: it sets getFuture() and reports its progress. */
public abstract class BaseDownloadUnit extends DownloadUnit {
    private final File folder;

    protected BaseDownloadUnit(Downloader.Key key, File folder) {
        super(key);
        this.folder = folder;
    }

    public File getFolder() {
        return folder;
    }

    @Override
    public SettableFuture<File> getFuture() {
        return future;
    }

    public abstract void start(NetworkTaskManager manager);
}

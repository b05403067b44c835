// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network;

import com.google.common.util.concurrent.MoreExecutors;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The running downloads by key; a unit leaves when it ends. */
public enum DownloadUnitHolder {
    INSTANCE;

    private final Map<Keys.Key, DownloadTask> running = new ConcurrentHashMap<>();

    public void register(Keys.Key key, final DownloadTask task) {
        if (key == null || key.equals(DownloadKey.EMPTY)) return;
        running.put(key, task);
        if (task instanceof DownloadUnit) {
            ((DownloadUnit) task).getFuture().addListener(() -> running.remove(key, task), MoreExecutors.directExecutor());
        }
    }

    public DownloadTask find(Keys.Key key) {
        return key != null ? running.get(key) : null;
    }
}

// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network;

import com.pf.common.downloader.MultiPartTaskManager;

/**
 * Hears a download's life: requested (queued), started, available (file in place), complete, stopped
 * (cancelled), failed, and timed out (with the timeouts seen).
 */
public interface DownloadListener extends CompletionCallback {
    void onRequested();

    void onStart();

    void onAvailable();

    void onStop();

    void onTimeout(MultiPartTaskManager.Task task);
}

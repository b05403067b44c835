// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network;

/** Hears a download's progress as a fraction 0..1. */
public interface ProgressListener {
    void onProgress(double progress);
}

// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network.download;

import com.pf.common.network.Keys;

/** Download progress as a fraction 0..1. */
public interface DownloadProgress {
    Keys.Key getKey();

    double getProgress();

    /** The same fraction 0..1 as getProgress(). */
    double getPercent();
}

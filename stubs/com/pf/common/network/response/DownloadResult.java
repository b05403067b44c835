// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network.response;

import com.pf.common.network.DownloadTask;

/** A finished download (see com.pf.common.network.DownloadTask.Result). */
public interface DownloadResult extends DownloadTask.Result {
}

// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network;

public final class Download {
    private Download() {
    }

    public interface Result extends DownloadTask.Result {
    }
}

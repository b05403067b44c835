// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network;

import java.io.File;

/** The result object of every finished download; DownloadEvents.Result is each of the result types the callers name. */
final class DownloadOutcome implements DownloadEvents.Result {
    private final Keys.Key key;
    private final File file;

    DownloadOutcome(Keys.Key key, File file) {
        this.key = key;
        this.file = file;
    }

    @Override
    public Keys.Key getKey() {
        return key;
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public File getTargetFile() {
        return file;
    }

    @Override
    public File getDownloadedFile() {
        return file;
    }
}

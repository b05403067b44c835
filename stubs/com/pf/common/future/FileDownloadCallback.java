// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.future;

/** Future callback whose hooks all default to doing nothing; onDone runs after success or failure. */
public abstract class FileDownloadCallback<V> extends com.pf.common.concurrent.FileDownloadCallback<V> {
    public void onDone() {
    }

    @Override
    protected void onAfter() {
        try {
            super.onAfter();
        } finally {
            onDone();
        }
    }
}

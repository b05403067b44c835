// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.future;

/** Future callback with empty hooks; onFinish runs after success or failure. */
public abstract class FutureCallbackAdapter<V> extends FileDownloadCallback<V> {
    public void onFinish() {
    }

    @Override
    protected void onAfter() {
        try {
            super.onAfter();
        } finally {
            onFinish();
        }
    }
}

// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.concurrent;

import java.util.concurrent.CancellationException;

/**
 * Base future callback: every hook is optional. FutureHelper calls onSuccess or onFailure (onCancelled
 * for a cancelled future), then onComplete, onFinally and onFinish.
 */
public abstract class FileDownloadCallback<V> implements Callback<V> {
    @Override
    public void onSuccess(V result) {
    }

    @Override
    public void onFailure(Throwable t) {
    }

    public void onCancelled() {
    }

    @Override
    public void onComplete() {
    }

    public void onFinally() {
    }

    /** Runs last, after onFinally, whatever the outcome. */
    public void onFinish() {
    }

    /** This callback as a plain FutureCallback whose onSuccess and onFailure also run the after-hooks. */
    public final com.google.common.util.concurrent.FutureCallback<V> wrap() {
        return new com.google.common.util.concurrent.FutureCallback<V>() {
            @Override
            public void onSuccess(V result) {
                deliver(true, result, null);
            }

            @Override
            public void onFailure(Throwable t) {
                deliver(false, null, t);
            }
        };
    }

    /** Delivers a finished future's outcome to this callback, running the after-hooks in every case. */
    final void deliver(boolean success, V value, Throwable error) {
        try {
            if (success) {
                onSuccess(value);
            } else if (error instanceof CancellationException) {
                onCancelled();
                onFailure(error);
            } else {
                onFailure(error);
            }
        } finally {
            onAfter();
        }
    }

    /** Runs after the outcome was delivered; subclasses add their own after-hooks here. */
    protected void onAfter() {
        try {
            onComplete();
        } finally {
            try {
                onFinally();
            } finally {
                onFinish();
            }
        }
    }
}

// Stand-in for the maker's common library: loads a list on a worker thread as soon as it is made, then
// reports on the main thread; the loader itself is the loaded list (empty until loaded).
package com.pf.common.utility;

import com.pf.common.AppContext;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncLoader<T> extends AbstractList<T> {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "AsyncLoader");
        t.setDaemon(true);
        return t;
    });

    private volatile List<T> items = Collections.emptyList();

    public AsyncLoader(final Callable<List<T>> loader) {
        EXECUTOR.execute(() -> {
            try {
                final List<T> loaded = loader.call();
                AppContext.post(() -> {
                    items = loaded == null ? Collections.<T>emptyList() : loaded;
                    try {
                        onLoaded();
                    } catch (Exception e) {
                        onError(e);
                    } finally {
                        onFinally();
                    }
                });
            } catch (final Exception e) {
                AppContext.post(() -> {
                    try {
                        onError(e);
                    } finally {
                        onFinally();
                    }
                });
            }
        });
    }

    protected void onLoaded() {
    }

    protected void onError(Throwable t) {
        Log.e("AsyncLoader", "load failed", t);
    }

    protected void onFinally() {
    }

    @Override
    public T get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}

package w.paging;

import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A list of keys whose items are made page by page, on demand. Asking for an item that is not
 * made yet starts making its page in the background (through the {@link Converter}); when the page
 * is ready, the {@link PageListener} gets the page's items and the {@link Callback} gets every item
 * made so far, in key order, on the main thread.
 *
 * @param <K> the key type
 * @param <V> the item type
 */
public class PagingUtils<K, V> {
    public static final int PAGE_SIZE = 20;

    /**
     * Makes the items of a page of keys. Keys it leaves out of the map have no item.
     */
    public interface Converter<K, V> {
        Map<K, V> convert(List<K> keys) throws Exception;
    }

    public interface PageListener<K, V> {
        void onPageLoaded(Map<K, V> data);

        void onPageFailed(PageFailedException e);
    }

    public interface Callback<V> {
        void onPageLoaded(List<V> result);
    }

    public static class PageFailedException extends Exception {
        private final int page;

        public PageFailedException(final int page, final Throwable cause) {
            super("page " + page + " failed", cause);
            this.page = page;
        }

        public int getPage() {
            return page;
        }
    }

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        final Thread thread = new Thread(r, "PagingUtils");
        thread.setDaemon(true);
        return thread;
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<K> keys;
    private final Converter<K, V> converter;
    private final Map<K, V> items = new HashMap<>();
    private final Set<Integer> loadingPages = new HashSet<>();
    private PageListener<K, V> loadListener;
    private Callback<V> callback;
    /**
     * Bumped by reset(), so pages started before it are dropped when they finish.
     */
    private int generation;

    public PagingUtils(final List<K> keys, final Converter<K, V> converter) {
        this.keys = new ArrayList<>(keys);
        this.converter = converter;
    }

    public void setLoadListener(final PageListener<K, V> listener) {
        this.loadListener = listener;
    }

    public void setCallback(final Callback<V> callback) {
        this.callback = callback;
    }

    public synchronized int size() {
        return keys.size();
    }

    public synchronized List<K> getKeys() {
        return Collections.unmodifiableList(new ArrayList<>(keys));
    }

    /**
     * The item at the position if its page is made; otherwise absent, and its page is started.
     */
    public synchronized Optional<V> getItem(final int position) {
        if (position < 0 || position >= keys.size()) {
            return Optional.absent();
        }
        final V item = items.get(keys.get(position));
        if (item != null) {
            return Optional.of(item);
        }
        loadPage(position / PAGE_SIZE);
        return Optional.absent();
    }

    /**
     * Removes the key and its item. Returns whether the key was there.
     */
    public synchronized boolean remove(final K key) {
        items.remove(key);
        return keys.remove(key);
    }

    /**
     * Forgets every item made; they are made again when asked for.
     */
    public synchronized void reset() {
        items.clear();
        loadingPages.clear();
        ++generation;
    }

    private void loadPage(final int page) {
        if (!loadingPages.add(page)) {
            return;
        }
        final int from = page * PAGE_SIZE;
        final List<K> pageKeys = new ArrayList<>(keys.subList(from, Math.min(keys.size(), from + PAGE_SIZE)));
        final int startedGeneration = generation;
        EXECUTOR.execute(() -> {
            Map<K, V> result = null;
            Throwable error = null;
            try {
                result = converter.convert(pageKeys);
            } catch (Throwable t) {
                error = t;
            }
            final Map<K, V> data = result;
            final Throwable failure = error;
            mainHandler.post(() -> onPageDone(page, startedGeneration, data, failure));
        });
    }

    private void onPageDone(final int page, final int startedGeneration, final Map<K, V> data, final Throwable failure) {
        final List<V> all;
        synchronized (this) {
            if (startedGeneration != generation) {
                return;
            }
            loadingPages.remove(page);
            if (failure != null || data == null) {
                all = null;
            } else {
                items.putAll(data);
                all = new ArrayList<>();
                for (K key : keys) {
                    final V item = items.get(key);
                    if (item != null) {
                        all.add(item);
                    }
                }
            }
        }
        if (all == null) {
            if (loadListener != null) {
                loadListener.onPageFailed(new PageFailedException(page,
                        failure != null ? failure : new IllegalStateException("no items")));
            }
            return;
        }
        if (loadListener != null) {
            loadListener.onPageLoaded(data);
        }
        if (callback != null) {
            callback.onPageLoaded(all);
        }
    }
}

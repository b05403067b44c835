// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Makes daemon threads named prefix + a running number. Subclasses may give the prefix. */
public class NamedThreadFactory implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger();
    private final String prefix;

    public NamedThreadFactory() {
        this(null);
    }

    NamedThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    public static ThreadFactory create(String name) {
        return new NamedThreadFactory(name + "#");
    }

    protected String getNamePrefix() {
        return prefix != null ? prefix : "pool#";
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, getNamePrefix() + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}

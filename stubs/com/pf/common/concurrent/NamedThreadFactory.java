// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Makes threads named prefix + a running number. Subclasses may give the prefix. */
public class NamedThreadFactory implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger();
    private final String prefix;
    private final int priority;

    public NamedThreadFactory() {
        this(null, Thread.NORM_PRIORITY);
    }

    NamedThreadFactory(String prefix, int priority) {
        this.prefix = prefix;
        this.priority = priority;
    }

    public static ThreadFactory create(String name) {
        return new NamedThreadFactory(name + "#", Thread.NORM_PRIORITY);
    }

    protected String getNamePrefix() {
        return prefix != null ? prefix : "pool#";
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, getNamePrefix() + count.incrementAndGet());
        if (priority >= Thread.MIN_PRIORITY && priority <= Thread.MAX_PRIORITY) {
            thread.setPriority(priority);
        }
        return thread;
    }
}

// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.concurrent;

import java.util.concurrent.ThreadFactory;

/**
 * Builds a named thread factory. The priority is an Android thread priority (-20..19, e.g.
 * Process.THREAD_PRIORITY_BACKGROUND), which each thread sets on itself when it starts.
 */
public class ThreadFactoryBuilder {
    private String name = "thread";
    private Integer priority;

    public ThreadFactoryBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public ThreadFactoryBuilder setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public ThreadFactory build() {
        final ThreadFactory names = NamedThreadFactory.create(name);
        final Integer p = priority;
        if (p == null) return names;
        return r -> names.newThread(() -> {
            android.os.Process.setThreadPriority(p);
            r.run();
        });
    }
}

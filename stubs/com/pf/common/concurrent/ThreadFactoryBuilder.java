// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.concurrent;

import java.util.concurrent.ThreadFactory;

/**
 * Builds a named thread factory. The priority is either a Java priority (1..10) or an Android
 * process priority (-20..19, e.g. THREAD_PRIORITY_BACKGROUND), which is applied to the thread when it starts.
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
        return r -> {
            if (p == null || (p >= Thread.MIN_PRIORITY && p <= Thread.MAX_PRIORITY)) {
                Thread t = names.newThread(r);
                if (p != null) t.setPriority(p);
                return t;
            }
            return names.newThread(() -> {
                android.os.Process.setThreadPriority(p);
                r.run();
            });
        };
    }
}

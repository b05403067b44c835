// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.downloader;

import java.util.ArrayList;
import java.util.List;

/** The record of a download's parts and the timeouts each part met (in milliseconds). */
public final class MultiPartTaskManager {
    private MultiPartTaskManager() {
    }

    public static final class Task {
        public final List<Part> parts = new ArrayList<>();
    }

    public static final class Part {
        public final List<Integer> connectionTimeouts = new ArrayList<>();
        public final List<Integer> readTimeouts = new ArrayList<>();
    }
}

// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network;

import java.io.File;
import java.net.URI;

import io.reactivex.Single;

/** A download of one URI into one target file, at a priority, with a listener. */
public class DownloadRequest {
    private final Builder builder;

    private DownloadRequest(Builder builder) {
        this.builder = builder;
    }

    /** Starts the download; the Single gives its result. */
    public Single<DownloadEvents.Result> download() {
        return FileDownloadTask.create(builder.uri, builder.target, null, builder.key, builder.priority, builder.listener, builder.manager)
                .observe(null, null);
    }

    public static class Builder {
        private URI uri;
        private File target;
        private Keys.Key key;
        private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
        private CompletionCallback listener;
        private NetworkTaskManager manager;

        public Builder setUri(URI uri) {
            this.uri = uri;
            return this;
        }

        public Builder setTarget(File target) {
            this.target = target;
            return this;
        }

        public Builder setTarget(String target) {
            return setTarget(new File(target));
        }

        public Builder setKey(Keys.Key key) {
            this.key = key;
            return this;
        }

        public Builder setPriority(NetworkTaskManager.TaskPriority priority) {
            this.priority = priority;
            return this;
        }

        public Builder setListener(CompletionCallback listener) {
            this.listener = listener;
            return this;
        }

        /** The manager's pool already bounds the threads; the limit is accepted for the callers. */
        public Builder setThreadLimit(int threadLimit) {
            return this;
        }

        public Builder setNetworkTaskManager(NetworkTaskManager manager) {
            this.manager = manager;
            return this;
        }

        public DownloadRequest build() {
            return new DownloadRequest(this);
        }

        public Single<DownloadEvents.Result> download() {
            return build().download();
        }
    }
}

// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Finds the server domain before the manager sends its requests. It sends its own requests through the
 * given RequestManager, which does not wait for the domain.
 */
public interface DomainHandler {
    ListenableFuture<String> getDomain(NetworkTaskManager.RequestManager requestManager);
}

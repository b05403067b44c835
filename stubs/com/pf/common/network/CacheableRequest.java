// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network;

import com.pf.common.utility.CacheStrategies;

import io.reactivex.Single;

/** A request whose answer may come from a cache, as its strategy says. */
public interface CacheableRequest<T> {
    CacheableRequest<T> setCacheStrategy(CacheStrategies.Strategy strategy);

    Single<T> fetch();
}

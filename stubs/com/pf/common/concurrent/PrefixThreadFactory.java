// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.concurrent;

/** A thread factory whose subclass gives the thread-name prefix. */
public abstract class PrefixThreadFactory extends NamedThreadFactory {
    @Override
    protected abstract String getNamePrefix();
}

// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.concurrent;

/** A callback whose hooks all default to doing nothing; onComplete runs after either outcome. */
public abstract class CompletionCallback<V> extends FileDownloadCallback<V> {
}

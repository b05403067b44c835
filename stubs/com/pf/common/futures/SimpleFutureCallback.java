// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.futures;

public abstract class SimpleFutureCallback<V> extends FileDownloadCallback<V> {
}

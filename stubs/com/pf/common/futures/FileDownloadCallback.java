// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.futures;

/** Future callback whose hooks all default to doing nothing (see com.pf.common.concurrent.FileDownloadCallback). */
public abstract class FileDownloadCallback<V> extends com.pf.common.concurrent.FileDownloadCallback<V> {
}

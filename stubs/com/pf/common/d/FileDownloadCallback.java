// Stand-in for the maker's common library: a future callback whose hooks all default to doing nothing
// (see com.pf.common.concurrent.FileDownloadCallback).
package com.pf.common.d;

public abstract class FileDownloadCallback<V> extends com.pf.common.concurrent.FileDownloadCallback<V> {
}

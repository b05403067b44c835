// Stand-in for the maker's common library.
package com.pf.common.callback;

public class FileDownloadCallback {
}

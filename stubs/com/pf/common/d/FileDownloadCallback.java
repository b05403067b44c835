// Stand-in for the maker's common library.
package com.pf.common.d;

public class FileDownloadCallback {
}

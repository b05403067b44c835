// Stand-in for the maker's common library.
package com.pf.common.image;

public class ImageRequests {
}

// Stand-in for the maker's common library.
package com.pf.common.glide.module;

public class MakeupRequests {
}

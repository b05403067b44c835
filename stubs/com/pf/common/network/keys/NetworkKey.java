// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network.keys;

import com.pf.common.network.Keys;

/** A download key (see com.pf.common.network.DownloadKey). */
public interface NetworkKey extends Keys.Key {
}

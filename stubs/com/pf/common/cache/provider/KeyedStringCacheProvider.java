// Stand-in for the maker's common library.
package com.pf.common.cache.provider;

public class KeyedStringCacheProvider {
}

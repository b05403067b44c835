// Stand-in for the maker's common library: the short-named cache types; b_2 is a cache of one JSON
// object (a puts, b gets, c invalidates, e clears).
package com.pf.common.a;

import com.pf.common.cache.provider.CacheProvider;

import org.json.JSONObject;

public final class c {
    private c() {
    }

    public abstract static class b_2 extends CacheProvider {
        public abstract void a(JSONObject json);

        public abstract JSONObject b();

        public abstract void c();

        public abstract void e();
    }
}

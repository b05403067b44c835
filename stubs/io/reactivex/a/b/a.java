// Adapter for RxAndroid's AndroidSchedulers under the second short name that the app's code uses.
package io.reactivex.a.b;

import io.reactivex.t;

public final class a {
    private a() {
    }

    /** mainThread() */
    public static t a() {
        return a_2.a();
    }
}

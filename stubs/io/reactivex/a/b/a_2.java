// Adapter for RxAndroid's AndroidSchedulers under the short name that the app's code uses.
package io.reactivex.a.b;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.t;

public final class a_2 {
    private a_2() {
    }

    /** mainThread() */
    public static t a() {
        return t.of(AndroidSchedulers.mainThread());
    }
}

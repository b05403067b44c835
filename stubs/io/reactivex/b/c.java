// Adapter for RxJava 2's BiFunction under the short name that the app's code uses.
package io.reactivex.b;

public interface c<T1, T2, R> extends io.reactivex.functions.BiFunction<T1, T2, R> {
}

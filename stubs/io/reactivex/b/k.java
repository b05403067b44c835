// Adapter for RxJava 2's Predicate under the short name that the app's code uses.
package io.reactivex.b;

public interface k<T> extends io.reactivex.functions.Predicate<T> {
}

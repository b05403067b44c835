// Adapter for RxJava 2's Function under the short name that the app's code uses.
package io.reactivex.b;

public interface g<T, R> extends io.reactivex.functions.Function<T, R> {
}

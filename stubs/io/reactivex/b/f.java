// Adapter for RxJava 2's Consumer under the short name that the app's code uses.
package io.reactivex.b;

public interface f<T> extends io.reactivex.functions.Consumer<T> {
}

// Adapter for RxJava 2's SingleSource under the short name that the app's code uses.
package io.reactivex;

public interface y<T> extends SingleSource<T> {
}

// Adapter for RxJava 2's ObservableSource under the short name that the app's code uses.
package io.reactivex;

public interface q<T> extends ObservableSource<T> {
}

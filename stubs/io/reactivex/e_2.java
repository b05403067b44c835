// Adapter for RxJava 2's CompletableSource under the short name that the app's code uses.
package io.reactivex;

public interface e_2 extends CompletableSource {
    /** subscribe */
    void a(c_2 observer);

    @Override
    default void subscribe(CompletableObserver observer) {
        a(c_2.of(observer));
    }
}

// Adapter for RxJava 2's CompletableOnSubscribe under the short name that the app's code uses.
package io.reactivex;

public interface d_2 {
    /** subscribe */
    void a(b_2 emitter) throws Exception;
}

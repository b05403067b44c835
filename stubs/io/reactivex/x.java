// Adapter for RxJava 2's SingleOnSubscribe under the short name that the app's code uses.
package io.reactivex;

public interface x<T> {
    void subscribe(v<T> emitter) throws Exception;
}

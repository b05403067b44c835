// Adapter for RxJava 2's Action under the short name that the app's code uses.
package io.reactivex.b;

public interface a_2 extends io.reactivex.functions.Action {
}

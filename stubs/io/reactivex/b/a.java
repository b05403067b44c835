// Adapter for RxJava 2's Action under the second short name that the app's code uses.
package io.reactivex.b;

public interface a extends io.reactivex.functions.Action {
}

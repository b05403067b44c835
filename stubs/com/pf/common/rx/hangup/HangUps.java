// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.rx.hangup;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;

/** Reads whether a guard says its owner is gone. */
final class HangUps {
    private HangUps() {
    }

    /**
     * guard: a HangUpToken, an Activity (gone once finishing or destroyed), a support Fragment (gone once
     * detached), a LifecycleOwner or Lifecycle (gone once destroyed), or null (never gone); any other guard never hangs up.
     */
    static boolean isHungUp(Object guard) {
        if (guard == null) return false;
        if (guard instanceof HangUpToken) return ((HangUpToken) guard).isHungUp();
        if (guard instanceof Activity) {
            Activity activity = (Activity) guard;
            return activity.isFinishing() || activity.isDestroyed();
        }
        if (guard instanceof android.support.v4.app.Fragment) {
            android.support.v4.app.Fragment fragment = (android.support.v4.app.Fragment) guard;
            return !fragment.isAdded() || fragment.getActivity() == null || isHungUp(fragment.getActivity());
        }
        if (guard instanceof LifecycleOwner) return isHungUp(((LifecycleOwner) guard).getLifecycle());
        if (guard instanceof Lifecycle) return ((Lifecycle) guard).getCurrentState() == Lifecycle.State.DESTROYED;
        android.util.Log.w("HangUps", "Unknown hang-up guard, never hangs up: " + guard.getClass().getName());
        return false;
    }
}

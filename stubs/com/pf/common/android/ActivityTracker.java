// Stand-in for the maker's common library: remembers the activity in front.
package com.pf.common.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.pf.common.AppContext;

import java.lang.ref.WeakReference;

public final class ActivityTracker {
    private static WeakReference<Activity> top = new WeakReference<>(null);
    private static boolean registered;

    private ActivityTracker() {
    }

    /** Starts tracking; called once with the application. */
    private static synchronized void init(Application app) {
        if (registered) {
            return;
        }
        registered = true;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity a) {
                top = new WeakReference<>(a);
            }

            @Override
            public void onActivityCreated(Activity a, Bundle b) {
                top = new WeakReference<>(a);
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                if (top.get() == a) {
                    top = new WeakReference<>(null);
                }
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle b) {
            }
        });
    }

    /** The last resumed activity still alive, or null (tracking starts with the first call). */
    public static Activity getTopActivity() {
        init(AppContext.getApplication());
        return top.get();
    }
}

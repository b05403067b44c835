// Stand-in for the maker's common library: follows one activity's lifecycle and calls the hooks a
// subclass overrides: onResumed on every resume, onRun and onTriggered on the next resume (once),
// onActive or onInactive when showNextPageRunnable is called.
package com.pf.common.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public abstract class ActivityTask {
    private final Activity activity;
    private final Application.ActivityLifecycleCallbacks callbacks;
    private boolean resumed;
    private boolean triggered;
    private boolean released;

    protected ActivityTask(Activity activity) {
        this.activity = activity;
        this.resumed = activity != null && activity.getWindow() != null && activity.hasWindowFocus();
        this.callbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity a) {
                if (a != ActivityTask.this.activity) {
                    return;
                }
                resumed = true;
                onResumed();
                if (!triggered) {
                    triggered = true;
                    onRun();
                    onTriggered();
                }
            }

            @Override
            public void onActivityPaused(Activity a) {
                if (a == ActivityTask.this.activity) {
                    resumed = false;
                }
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                if (a == ActivityTask.this.activity) {
                    release();
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle b) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle b) {
            }
        };
        if (activity != null) {
            activity.getApplication().registerActivityLifecycleCallbacks(callbacks);
        }
    }

    protected void onResumed() {
    }

    protected void onRun() {
    }

    protected void onTriggered() {
    }

    protected void onActive() {
    }

    protected void onInactive() {
    }

    /** Runs onActive if the activity is in front now, onInactive otherwise. */
    public void showNextPageRunnable() {
        if (resumed && !activity.isFinishing()) {
            onActive();
        } else {
            onInactive();
        }
    }

    public final void release() {
        if (!released && activity != null) {
            released = true;
            activity.getApplication().unregisterActivityLifecycleCallbacks(callbacks);
        }
    }

    public final void finish() {
        release();
    }

    public final void dispose() {
        release();
    }
}

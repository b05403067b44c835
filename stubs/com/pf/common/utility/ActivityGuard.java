// Stand-in for the maker's common library: a check that passes while an activity or fragment is alive,
// and wrappers that drop callbacks once it no longer passes.
package com.pf.common.utility;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.common.util.concurrent.FutureCallback;

import java.lang.ref.WeakReference;

public abstract class ActivityGuard implements ActivityUtils.Guard, ActivityUtils.Condition, ActivityUtils.Checker,
        ActivityUtils.Gate, ActivityUtils.Ref, ActivityUtils.HangUpToken, PassCheckers.PassChecker, LifecycleGuard.Checker,
        Checkers.Checker, com.pf.common.utility.guard.Guard {

    @Override
    public abstract boolean pass();

    public static boolean isAlive(Activity activity) {
        return ActivityUtils.isAlive(activity);
    }

    public static boolean isAlive(Fragment fragment) {
        return fragment != null && fragment.isAdded() && !fragment.isRemoving() && !fragment.isDetached()
                && ActivityUtils.isAlive(fragment.getActivity());
    }

    public static ActivityGuard of(Activity activity) {
        final WeakReference<Activity> ref = new WeakReference<>(activity);
        return new ActivityGuard() {
            @Override
            public boolean pass() {
                return ActivityUtils.isAlive(ref.get());
            }
        };
    }

    public static ActivityGuard of(Fragment fragment) {
        final WeakReference<Fragment> ref = new WeakReference<>(fragment);
        return new ActivityGuard() {
            @Override
            public boolean pass() {
                return isAlive(ref.get());
            }
        };
    }

    public static ActivityGuard forActivity(Activity activity) {
        return of(activity);
    }

    public static ActivityGuard ofActivity(Activity activity) {
        return of(activity);
    }

    public static ActivityGuard check(Activity activity) {
        return of(activity);
    }

    public static ActivityGuard from(Activity activity) {
        return of(activity);
    }

    public static ActivityGuard filter(Activity activity) {
        return of(activity);
    }

    public static ActivityGuard create(Activity activity) {
        return of(activity);
    }

    public static ActivityGuard guard(Activity activity) {
        return of(activity);
    }

    public static ActivityGuard from(Fragment fragment) {
        return of(fragment);
    }

    public static ActivityGuard forFragment(Fragment fragment) {
        return of(fragment);
    }

    public static ActivityGuard ofFragment(Fragment fragment) {
        return of(fragment);
    }

    public static ActivityGuard filter(Fragment fragment) {
        return of(fragment);
    }

    public static ActivityGuard create(Fragment fragment) {
        return of(fragment);
    }

    public static ActivityGuard guard(Fragment fragment) {
        return of(fragment);
    }

    /** Passes while the fragment is attached to its activity. */
    public static ActivityGuard ofAttached(Fragment fragment) {
        final WeakReference<Fragment> ref = new WeakReference<>(fragment);
        return new ActivityGuard() {
            @Override
            public boolean pass() {
                Fragment f = ref.get();
                return f != null && f.isAdded() && f.getActivity() != null;
            }
        };
    }

    public static ActivityGuard all(final ActivityUtils.Check... checks) {
        return new ActivityGuard() {
            @Override
            public boolean pass() {
                for (ActivityUtils.Check c : checks) {
                    if (c == null || !c.pass()) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    public static ActivityGuard allOf(ActivityUtils.Check... checks) {
        return all(checks);
    }

    public static ActivityGuard combine(ActivityUtils.Check... checks) {
        return all(checks);
    }

    public static ActivityGuard and(ActivityUtils.Check... checks) {
        return all(checks);
    }

    public static ActivityGuard guard(ActivityUtils.Check... checks) {
        return all(checks);
    }

    public static Runnable wrap(final ActivityUtils.Check check, final Runnable r) {
        return () -> {
            if (check.pass()) {
                r.run();
            }
        };
    }

    public static Runnable wrapRunnable(ActivityUtils.Check check, Runnable r) {
        return wrap(check, r);
    }

    public static Runnable guard(ActivityUtils.Check check, Runnable r) {
        return wrap(check, r);
    }

    public static View.OnClickListener wrap(final ActivityUtils.Check check, final View.OnClickListener l) {
        return v -> {
            if (check.pass()) {
                l.onClick(v);
            }
        };
    }

    public static View.OnClickListener guard(ActivityUtils.Check check, View.OnClickListener l) {
        return wrap(check, l);
    }

    public static DialogInterface.OnClickListener wrap(final ActivityUtils.Check check, final DialogInterface.OnClickListener l) {
        return (dialog, which) -> {
            if (check.pass()) {
                l.onClick(dialog, which);
            }
        };
    }

    public static DialogInterface.OnDismissListener wrap(final ActivityUtils.Check check, final DialogInterface.OnDismissListener l) {
        return dialog -> {
            if (check.pass()) {
                l.onDismiss(dialog);
            }
        };
    }

    public static DialogInterface.OnDismissListener wrapDismissListener(ActivityUtils.Check check, DialogInterface.OnDismissListener l) {
        return wrap(check, l);
    }

    /** Delivers the result only while the check passes. */
    public static <T> FutureCallback<T> wrap(final ActivityUtils.Check check, final FutureCallback<T> original) {
        // A FileDownloadCallback keeps its after-hooks (onComplete...) when delivered through the guard.
        final FutureCallback<T> callback = original instanceof com.pf.common.concurrent.FileDownloadCallback ? ((com.pf.common.concurrent.FileDownloadCallback<T>) original).wrap() : original;
        return new FutureCallback<T>() {
            @Override
            public void onSuccess(T result) {
                if (check.pass()) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (check.pass()) {
                    callback.onFailure(t);
                }
            }
        };
    }

    public static <T> FutureCallback<T> guard(ActivityUtils.Check check, FutureCallback<T> callback) {
        return wrap(check, callback);
    }
}

// Stand-in for the maker's common library: lifecycle checks on activities and fragments.
package com.pf.common.utility;

import android.app.Activity;
import android.support.v4.app.Fragment;

public final class ActivityUtils {
    /** A condition that passes while the guarded screens are alive. */
    public interface Check {
        boolean pass();
    }

    public interface Guard extends Check {
    }

    public interface Condition extends Check {
    }

    public interface Checker extends Check {
    }

    public interface Gate extends Check {
    }

    public interface Ref extends Check {
    }

    public interface HangUpToken extends Check {
    }

    private ActivityUtils() {
    }

    public static boolean isAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isActive(Activity activity) {
        return isAlive(activity);
    }

    public static boolean isValid(Activity activity) {
        return isAlive(activity);
    }

    public static boolean isAvailable(Activity activity) {
        return isAlive(activity);
    }

    public static boolean isActivityAlive(Activity activity) {
        return isAlive(activity);
    }

    public static boolean isActivityAvailable(Activity activity) {
        return isAlive(activity);
    }

    public static ActivityGuard guard(Activity activity) {
        return ActivityGuard.of(activity);
    }

    public static ActivityGuard check(Activity activity) {
        return ActivityGuard.of(activity);
    }

    public static ActivityGuard checker(Activity activity) {
        return ActivityGuard.of(activity);
    }

    public static ActivityGuard aliveCheck(Activity activity) {
        return ActivityGuard.of(activity);
    }

    public static ActivityGuard toLifecycle(Activity activity) {
        return ActivityGuard.of(activity);
    }

    public static ActivityGuard hangUpOf(Activity activity) {
        return ActivityGuard.of(activity);
    }

    public static ActivityGuard hangUpCallback(Activity activity) {
        return ActivityGuard.of(activity);
    }

    public static ActivityGuard forActivity(Activity activity) {
        return ActivityGuard.of(activity);
    }

    public static ActivityGuard forFragment(Fragment fragment) {
        return ActivityGuard.of(fragment);
    }

    /** The fragment is added to its activity and not detached. */
    public static boolean isAttached(Fragment fragment) {
        return fragment != null && fragment.isAdded() && !fragment.isDetached();
    }

    public static ActivityGuard allOf(Check... checks) {
        return ActivityGuard.all(checks);
    }
}

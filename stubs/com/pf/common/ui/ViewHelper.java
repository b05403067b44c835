// Stand-in for the maker's common library: null checks and equality helpers.
package com.pf.common.ui;

import java.util.Objects;

public final class ViewHelper {
    private ViewHelper() {
    }

    public static <T> T checkNotNull(T value) {
        return Objects.requireNonNull(value);
    }

    public static <T> T checkNotNull(T value, String message) {
        return Objects.requireNonNull(value, message);
    }

    public static <T> T requireNonNull(T value) {
        return Objects.requireNonNull(value);
    }

    public static <T> T requireNonNull(T value, String message) {
        return Objects.requireNonNull(value, message);
    }

    public static boolean isEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static void prepare(android.app.Activity activity) {
        Objects.requireNonNull(activity);
    }

    public static <T extends android.app.Activity> T resolveActivity(T activity) {
        return activity;
    }

    /** Dialogs are themed by the activity they are shown over. */
    public static android.content.Context getDialogContext(android.app.Activity activity) {
        return Objects.requireNonNull(activity);
    }
}
